/*
 * Contract for an SSH connection that runs a command as an SshProcess and validates the
 * connection, returning the failures it found.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshValidationFailure

interface SshConnection {
  suspend fun executeCommand(
    commandProgram: Array<String>,
    redirectStderrToStdout: Boolean = false,
    allocateDynamicProxy: Boolean = false,
    allocatePty: Boolean = false,
  ): SshProcess

  suspend fun validate(): List<SshValidationFailure>
}
