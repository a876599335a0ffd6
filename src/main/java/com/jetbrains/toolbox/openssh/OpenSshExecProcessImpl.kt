/*
 * Wraps an ssh command-execution process carrying an optional agent conflict and dynamic
 * forwarding port; start just launches it through the base.
 */
package com.jetbrains.toolbox.openssh

import kotlinx.coroutines.CoroutineScope

class OpenSshExecProcessImpl(
  override val id: String,
  override val command: Array<String>,
  process: ProcessBuilder,
  sshAgentConflict: SshError.SshAgentConflict?,
  override val dynamicForwardingPort: Int?,
  scope: CoroutineScope,
) : AbstractOpenSshProcess(process, sshAgentConflict, scope) {

  override suspend fun start() {
    startProcess()
  }
}
