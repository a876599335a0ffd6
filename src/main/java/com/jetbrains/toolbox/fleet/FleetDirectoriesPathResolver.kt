/*
 * Maps a tool instance to an okio logs directory path, or null.
 */
package com.jetbrains.toolbox.fleet

import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

internal interface FleetDirectoriesPathResolver {

  fun resolveLogsDirectoryPath(toolInstance: ToolInstance): Path?
}
