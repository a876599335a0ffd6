package com.jetbrains.toolbox.gateway.ssh.configImport.intellij

import kotlinx.datetime.Instant

/**
 * Recent project state
 */
data class RecentProjectState(
  val projectPath: String,
  val projectPathLink: String?,
  val productCode: String,
  val latestUsedIde: RecentProjectInstalledIde,
  val date: Instant
)
