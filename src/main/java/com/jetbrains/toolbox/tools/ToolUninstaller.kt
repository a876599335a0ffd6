/*
 * Abstracts uninstalling a ToolInstance and checking beforehand whether it can be uninstalled,
 * both reporting an UninstallResult.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

interface ToolUninstaller {
    suspend fun uninstall(tool: ToolInstance, completeToolPath: Path? = null): UninstallResult
    suspend fun canUninstall(toolInstance: ToolInstance): UninstallResult
}
