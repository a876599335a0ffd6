/*
 * Pairs SSH connection info with a callback that receives a project UUID string.
 */
package com.jetbrains.toolbox.gateway.ssh.autocompletion

import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo

data class AutocompletionData(
  val info: SshConnectionInfo,
  val onCreate: (projectUUID: String) -> Unit
) {}
