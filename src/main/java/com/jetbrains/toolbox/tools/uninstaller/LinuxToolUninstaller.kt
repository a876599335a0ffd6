/*
 * Uninstalls a tool on Linux by first running the same checks that canUninstall exposes, and only
 * then removing the installation directory on the IO dispatcher. canUninstall rejects a directory
 * that cannot be overwritten before it looks for a running process, so DirectoryIsNotWritable is
 * reported ahead of Running.
 */
package com.jetbrains.toolbox.tools.uninstaller

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.canOverwriteInstallationDirectory
import com.jetbrains.toolbox.tools.runningStatusChecker.LinuxToolRunningStatusChecker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

class LinuxToolUninstaller(
    private val fileSystem: FileSystem,
    private val fileUtils: FileUtils,
    private val toolRunningStatusChecker: LinuxToolRunningStatusChecker
) : ToolUninstaller {

    override suspend fun uninstall(tool: ToolInstance, completeToolPath: Path?): UninstallResult {
        val toolInstance = tool
        val backupTo = completeToolPath
        // Any result other than Success is returned unchanged, and nothing is deleted.
        val result = canUninstall(toolInstance)
        if (result != UninstallResult.Success) {
            return result
        }

        val installDir = toolInstance.channel.installationDirectory
        return withContext(Dispatchers.IO) {
            // completeToolPath is forwarded as backupTo together with fileUtils, which keeps the
            // blocking file work off the caller's dispatcher.
            fileSystem.removeInstallDir(installDir, backupTo, fileUtils)
        }
    }

    override suspend fun canUninstall(toolInstance: ToolInstance): UninstallResult {
        if (!toolInstance.channel.canOverwriteInstallationDirectory(fileSystem)) {
            return UninstallResult.DirectoryIsNotWritable
        }

        val installDir = toolInstance.channel.installationDirectory

        val pid = toolRunningStatusChecker.getRunningProcessPid(toolInstance)
        return if (pid != null) {
            Logger.info("Detected running process ${pid} with directory '${installDir}'")
            // The raw Long pid from the /proc scan is wrapped in Pid for the Running result.
            return UninstallResult.Running(Pid(pid))
        } else {
            UninstallResult.Success
        }
    }
}
