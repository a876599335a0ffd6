/*
 * Sends each decoded install command to its matching handler. Each command is checked on its own,
 * so a rejected command does not stop the ones after it. Commands that need a signature check are
 * logged as errors and skipped unless the caller says the check passed. The three join commands
 * are each started in their own coroutine on the given scope, so handle returns without waiting.
 * Any other command type is only logged.
 */
package com.jetbrains.toolbox.installCommands

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class InstallCommandHandlers(
    private val joinTbeHandler: JoinTbeCommandHandler,
    private val joinTbeAndCwmSessionHandler: JoinCwmInTbeCommandHandler,
    private val joinPublicCwmCommandHandler: JoinPublicCwmCommandHandler,
    private val coroutineScope: CoroutineScope,
) {
    /**
     * signatureChecked covers the whole batch. Only commands whose needsSignatureCheck is true
     * depend on it.
     */
    fun handle(installCommands: InstallCommands, signatureChecked: Boolean) {
        installCommands.commands.forEach { command ->
            if (command.needsSignatureCheck && !signatureChecked) {
                Logger.error("Install command ${command::class.java} requires signature check")
            } else {
                when (command) {
                    is InstallCommand.JoinTbe -> {
                        Logger.info("Going to join TBE")
                        // launch returns at once, so handler failures show up in coroutineScope
                        // and not in this caller. When each command finishes depends on the
                        // scope's dispatcher.
                        coroutineScope.launch { joinTbeHandler.handle(command) }
                    }

                    is InstallCommand.JoinCwmInTbe -> {
                        Logger.info("Going to join TBE and CWM")
                        coroutineScope.launch { joinTbeAndCwmSessionHandler.handle(command) }
                    }

                    is InstallCommand.JoinPublicCwm -> {
                        Logger.info("Going to join public CWM")
                        coroutineScope.launch { joinPublicCwmCommandHandler.handle(command) }
                    }

                    else -> Logger.error("Install command support for ${command::class.java} is not yet implemented")
                }
            }
        }
    }
}
