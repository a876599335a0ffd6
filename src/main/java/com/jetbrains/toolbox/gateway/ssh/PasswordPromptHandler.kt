/*
 * Replies to password prompts for an environment in one of three ways. It refuses with an empty
 * string when asking is disabled, reuses a password stored for the environment and the prompt's
 * user/host prefix, or asks the user and stores any non-empty answer.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import org.tinylog.kotlin.Logger

class PasswordPromptHandler(private val passwordStore: SshPasswordStore,
                                  private val shouldAskForPassword: Boolean,
                                  private val userInput: UserInput) : PromptHandler {
    companion object {
        /**
         * Group 1 is the text before an optional 's and "password:", so "bob@host's password:"
         * gives "bob@host".
         */
        private val PASSWORD_REGEX = Regex("([a-zA-Z0-9\\-_@.()]*)('s)?\\s*[pP]assword:")
    }

    override suspend fun onData(str: String, id: DevEnvironmentId): String? {
        val userHost = PASSWORD_REGEX.find(str)?.groupValues?.get(1) ?: return null
        if (!shouldAskForPassword) {
            Logger.warn("Environment $id shouldn't ask for password. Denying the request")
            return ""
        }
        passwordStore.getPassword(id, userHost)?.let {
            return@onData it
        }
        val password = userInput.ask(str)

        if (!password.isNullOrEmpty()) {
            passwordStore.storePassword(id, userHost, password)
        }
        return password
    }
}
