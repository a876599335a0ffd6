package com.jetbrains.toolbox.gateway.ssh.configImport.intellij

/**
 * A list of recent connection via the given config
 */
data class IntellijSshRecentConnections(
  val configId: String,
  val projects: List<RecentProjectState>
)
