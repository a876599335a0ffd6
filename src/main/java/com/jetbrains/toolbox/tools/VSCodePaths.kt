/*
 * Abstracts finding the logs directory of a tool instance, which may be null.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

interface VSCodePaths {

    fun resolveLogsDirectoryPath(toolInstance: ToolInstance): Path?
}
