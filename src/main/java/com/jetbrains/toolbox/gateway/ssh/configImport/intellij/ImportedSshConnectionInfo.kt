/*
 * SshConnectionInfo value whose data-class equality and hashing compare host, port, user name and
 * key path list.
 */
package com.jetbrains.toolbox.gateway.ssh.configImport.intellij

import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo

data class ImportedSshConnectionInfo(
  override val host: String,
  override val port: Int,
  override val userName: String,
  override val privateKeyPaths: List<String>
) : SshConnectionInfo {

}
