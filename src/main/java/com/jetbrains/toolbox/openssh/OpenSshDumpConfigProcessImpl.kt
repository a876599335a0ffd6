/*
 * Wraps an ssh config-dump process; the base gets no agent-conflict value, and start simply
 * launches the process.
 */
package com.jetbrains.toolbox.openssh

import kotlinx.coroutines.CoroutineScope

class OpenSshDumpConfigProcessImpl(
  override val id: String,
  override val command: Array<String>,
  process: ProcessBuilder,
  scope: CoroutineScope,
) : AbstractOpenSshProcess(process, null, scope) {

  override suspend fun start() {
    startProcess()
  }
}
