/*
 * Declares a check of whether one tool instance is currently running.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ToolInstance

interface ToolRunningStatusChecker {
    fun isRunning(toolInstance: ToolInstance): Boolean
}
