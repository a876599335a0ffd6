package com.jetbrains.toolbox.installCommands

/**
 * Carries out an [InstallCommand.JoinTbe] command.
 */
interface JoinTbeCommandHandler {
    suspend fun handle(installCommand: InstallCommand.JoinTbe)
}
