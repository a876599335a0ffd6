package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.tools.UninstallResult

/**
 * Implement this interface to handle uninstallation of a tool.
 */
interface ToolUninstallHandler {
    /**
     * Callback to uninstall the tool.
     */
    suspend fun onUninstall(toolInstance: ToolInstance): UninstallResult
}
