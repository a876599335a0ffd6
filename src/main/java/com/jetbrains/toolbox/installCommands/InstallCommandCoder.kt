/*
 * Contract for turning a decoded key-value map into one command type, identified by commandId.
 */
package com.jetbrains.toolbox.installCommands

interface InstallCommandCoder<T : InstallCommand> {
  val commandId: String
  fun decode(command: Map<String, Any>): T
}
