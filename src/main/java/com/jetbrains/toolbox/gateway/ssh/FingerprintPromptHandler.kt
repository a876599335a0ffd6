package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.gateway.DevEnvironmentId

/**
 * Answers ssh's question whether to trust a host key that it doesn't know yet.
 */
sealed class FingerprintPromptHandler : PromptHandler {
    /**
     * Shows the host and the key's fingerprint to the user, and answers "yes" or "no".
     */
    class Ask(private val userInput: FingerprintUserInput) : FingerprintPromptHandler() {
        override suspend fun onData(str: String, id: DevEnvironmentId): String? {
            if (!CONTINUE_CONNECTING_REGEX.containsMatchIn(str)) return null
            val host = HOST_REGEX.find(str)?.groupValues?.get(1) ?: ""
            val fingerprint = FINGERPRINT_REGEX.find(str)?.groupValues?.get(1) ?: ""
            return if (userInput.ask(str, host, fingerprint)) "yes" else "no"
        }
    }

    companion object {
        private val CONTINUE_CONNECTING_REGEX = Regex("continue connecting")
        private val HOST_REGEX = Regex("authenticity of host '([^']*)'")
        private val FINGERPRINT_REGEX = Regex("key fingerprint is (\\S+?)\\.?\\s")
    }
}

interface FingerprintUserInput {
    suspend fun ask(prompt: String, host: String, fingerprint: String): Boolean
}
