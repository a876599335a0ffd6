/*
 * Answers any output containing the case-sensitive word "passphrase" by asking the user with that
 * same text, and otherwise returns null.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.gateway.DevEnvironmentId

class PassphrasePromptHandler(private val userInput: UserInput) : PromptHandler {
    companion object {
        private val PASSPHRASE_REGEX = Regex("passphrase")
    }

    override suspend fun onData(str: String, id: DevEnvironmentId): String? {
        if (PASSPHRASE_REGEX.containsMatchIn(str)) {
            return userInput.ask(str)
        }
        return null
    }
}
