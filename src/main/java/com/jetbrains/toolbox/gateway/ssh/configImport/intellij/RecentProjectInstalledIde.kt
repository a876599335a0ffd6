package com.jetbrains.toolbox.gateway.ssh.configImport.intellij

/**
 * IDE Metadata
 */
data class RecentProjectInstalledIde(
  val productCode: String,
  val buildNumber: String,
  val pathToIde: String,
)
