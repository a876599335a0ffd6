/*
 * Closed set of per-project actions; only opening in a file manager carries data, a path.
 */
package com.jetbrains.toolbox.viewmodel.projects

import okio.Path

sealed interface ProjectAction {
  data class OpenInFileManager(val path: Path) : ProjectAction
  data object CollectLogs : ProjectAction
  data object Hide : ProjectAction
}
