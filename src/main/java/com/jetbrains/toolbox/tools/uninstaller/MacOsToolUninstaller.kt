/*
 * Decides whether a tool can be uninstalled on macOS and then hands its installation directory to
 * removeInstallDir on the IO dispatcher. uninstall runs canUninstall itself, so the check can't be
 * skipped, and returns the first non-Success result unchanged.
 */
package com.jetbrains.toolbox.tools.uninstaller

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.canOverwriteInstallationDirectory
import com.jetbrains.toolbox.tools.runningStatusChecker.MacOsToolRunningStatusChecker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path

/**
 * Removes an application bundle, refusing while one of its processes runs.
 */
internal class MacOsToolUninstaller(
    private val fileSystem: FileSystem,
    private val fileUtils: FileUtils,
    private val toolRunningStatusChecker: MacOsToolRunningStatusChecker,
) : ToolUninstaller {

    override suspend fun uninstall(tool: ToolInstance, completeToolPath: Path?): UninstallResult {
        val result = canUninstall(tool)
        if (result != UninstallResult.Success) return result
        // The file moves and deletes block, so they run on the IO dispatcher, not on the caller's
        // thread.
        return withContext(Dispatchers.IO) {
            // A non-null completeToolPath makes the directory a backup at that path instead of
            // being removed.
            fileSystem.removeInstallDir(tool.channel.installationDirectory, completeToolPath, fileUtils)
        }
    }

    override suspend fun canUninstall(toolInstance: ToolInstance): UninstallResult {
        // Writability is checked before processes, so an unwritable directory is reported even
        // while the tool runs.
        if (!toolInstance.channel.canOverwriteInstallationDirectory(fileSystem)) return UninstallResult.DirectoryIsNotWritable
        val process = toolRunningStatusChecker.getRunningProcess(toolInstance)
        // Only one running process is looked at; its pid is widened to Long for Pid.
        return if (process != null) UninstallResult.Running(Pid(process.pid.toLong())) else UninstallResult.Success
    }
}
