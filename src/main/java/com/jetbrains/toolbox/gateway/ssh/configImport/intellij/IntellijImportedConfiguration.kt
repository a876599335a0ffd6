/*
 * Pairs an IntelliJ SSH config with a recent-connections record as one value.
 */
package com.jetbrains.toolbox.gateway.ssh.configImport.intellij

data class IntellijImportedConfiguration(val sshConfig: IntellijSshConfig, val sshRecents: IntellijSshRecentConnections) {

}
