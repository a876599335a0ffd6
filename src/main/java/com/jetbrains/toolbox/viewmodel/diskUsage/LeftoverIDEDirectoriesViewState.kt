/*
 * Immutable snapshot for the leftover-directories screen: an optional file manager name and, for
 * each leftover tool, its paths, combined size and latest modification time.
 */
package com.jetbrains.toolbox.viewmodel.diskUsage

import com.jetbrains.toolbox.common.io.FileSize
import com.jetbrains.toolbox.diskUsage.LeftoverTool
import kotlinx.datetime.Instant

data class LeftoverIDEDirectoriesViewState(
  val fileManagerName: String?,
  val tools: List<ToolWithInfo>
) {
  data class ToolWithInfo(
    val tool: LeftoverTool,
    val paths: List<String>,
    val totalSize: FileSize,
    val lastModifiedAt: Instant,
  )
}
