/*
 * Runs a tool's pre-uninstall steps before removal and reports whether this handler took part in
 * the uninstall.
 */
package com.jetbrains.toolbox.tools.additionalstep

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.model.InstallStepAdjuster
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import okio.FileSystem

internal class PreUninstallHandler(
    private val adjusters : List<InstallStepAdjuster>,
    private val processLauncher: ProcessLauncher,
    private val fileSystem: FileSystem,
    private val fileUtils: FileUtils,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
) : ToolUninstallHandler {

    override suspend fun onUninstall(toolInstance: ToolInstance): UninstallResult {
        val beforeUninstallSteps = toolInstance.tool.preUninstall.steps
        // An empty step list means there is nothing to run, so the handler reports NotSupported
        // rather than Success.
        if (beforeUninstallSteps.isEmpty()) return UninstallResult.NotSupported

        // Arguments go by position here, and no previous instance is given, unlike the update
        // path.
        applyAdditionalInstallSteps(adjusters, beforeUninstallSteps, toolInstance, processLauncher, fileSystem, fileUtils, intellijDirectoriesPathResolver)
        // Success is reported once the call returns. An exception thrown by the steps propagates
        // instead.
        return UninstallResult.Success;
    }
}
