package com.jetbrains.toolbox.installCommands

/**
 * Carries out an [InstallCommand.JoinPublicCwm] command.
 */
interface JoinPublicCwmCommandHandler {
    suspend fun handle(installCommand: InstallCommand.JoinPublicCwm)
}
