package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.gateway.DevEnvironmentId

/**
 * Answers an askpass prompt of an environment's ssh, or returns null when the prompt is not its kind.
 */
interface PromptHandler {
    suspend fun onData(str: String, id: DevEnvironmentId): String?
}

/**
 * Asks the user for the answer to a prompt; an empty answer means the user dismissed it.
 */
interface UserInput {
    suspend fun ask(prompt: String): String?
}
