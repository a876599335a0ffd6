/*
 * Decides whether a tool can be uninstalled on Windows and then hands its installation directory
 * to removeInstallDir on the IO dispatcher. uninstall runs canUninstall itself first and returns
 * any non-Success result as is, so nothing is moved while the check fails.
 */
package com.jetbrains.toolbox.tools.uninstaller

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.canOverwriteInstallationDirectory
import com.jetbrains.toolbox.tools.runningStatusChecker.WindowsToolRunningStatusChecker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path

/**
 * Removes a tool's directory, refusing while one of its processes runs.
 */
class WindowsToolUninstaller(
    private val fileSystem: FileSystem,
    private val fileUtils: FileUtils,
    private val toolRunningStatusChecker: WindowsToolRunningStatusChecker,
) : ToolUninstaller {

    override suspend fun uninstall(tool: ToolInstance, completeToolPath: Path?): UninstallResult {
        val result = canUninstall(tool)
        if (result != UninstallResult.Success) return result
        // The blocking file work runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            // With completeToolPath set, the directory is moved there as a backup; with null, it
            // is removed.
            fileSystem.removeInstallDir(tool.channel.installationDirectory, completeToolPath, fileUtils)
        }
    }

    override suspend fun canUninstall(toolInstance: ToolInstance): UninstallResult {
        // An unwritable directory is reported first, before any process lookup.
        if (!toolInstance.channel.canOverwriteInstallationDirectory(fileSystem)) return UninstallResult.DirectoryIsNotWritable
        // Only the first running process is reported; an empty list means the tool can go.
        val process = toolRunningStatusChecker.getRunningProcesses(toolInstance).firstOrNull()
        // The first component of the pair is passed to Running as the process identifier.
        return if (process != null) UninstallResult.Running(process.first) else UninstallResult.Success
    }
}
