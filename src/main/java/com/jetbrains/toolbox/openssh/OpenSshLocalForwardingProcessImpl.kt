/*
 * Wraps an ssh local-port-forwarding process, passing an optional agent conflict to the base;
 * start launches the process through it.
 */
package com.jetbrains.toolbox.openssh

import kotlinx.coroutines.CoroutineScope

class OpenSshLocalForwardingProcessImpl(
  override val id: String,
  override val command: Array<String>,
  process: ProcessBuilder,
  sshAgentConflict: SshError.SshAgentConflict?,
  scope: CoroutineScope,
) : AbstractOpenSshProcess(process, sshAgentConflict, scope) {

  override suspend fun start() {
    startProcess()
  }
}
