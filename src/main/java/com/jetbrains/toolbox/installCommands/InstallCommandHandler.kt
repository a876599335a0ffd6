/*
 * Contract for acting on one decoded command type, run as a suspending call.
 */
package com.jetbrains.toolbox.installCommands

interface InstallCommandHandler<T : InstallCommand> {
  suspend fun handle(command: T)
}
