package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.feed.AdditionalInstallStep
import com.jetbrains.toolbox.feed.Command
import okio.Path

interface InstallStepAdjuster {
    /**
     * May return null rather than an adjusted step, so callers must handle a step with no adjusted
     * form.
     */
    suspend fun adjustInstallStep(step: AdditionalInstallStep, toolInstance: ToolInstance,
        toolPackageLocation: Path, sdkLocation: Path, environmentVariables: Map<String, String>
    ): AdditionalInstallStep

    suspend fun adjustInstallStepCommand(command: Command, toolInstance: ToolInstance,
        sdkLocation: Path, environmentVariables: Map<String, String>): Command

    fun cleanupInstallStep(step: AdditionalInstallStep, toolPackageLocation: Path)
}
