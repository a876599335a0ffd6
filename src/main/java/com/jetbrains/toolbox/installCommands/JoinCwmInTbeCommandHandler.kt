package com.jetbrains.toolbox.installCommands

/**
 * Carries out an [InstallCommand.JoinCwmInTbe] command.
 */
interface JoinCwmInTbeCommandHandler {
    suspend fun handle(installCommand: InstallCommand.JoinCwmInTbe)
}
