/*
 * Declares suspendable operations that rewrite an additional install step, or only its command,
 * for one tool instance, using temp and logs directories and string mappings.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.feed.AdditionalInstallStep
import com.jetbrains.toolbox.feed.Command
import okio.Path

interface InstallStepAdjuster {
    suspend fun adjustInstallStep(step: AdditionalInstallStep, toolInstance: ToolInstance,
        tempDir: Path, logsDir: Path, mappings: Map<String, String>
    ): AdditionalInstallStep

    suspend fun adjustInstallStepCommand(command: Command, toolInstance: ToolInstance,
        tempDir: Path, mappings: Map<String, String>): Command

    /**
     * Unlike the two adjust methods, this is not suspending, so it can be called outside a
     * coroutine.
     */
    fun cleanupInstallStep(step: AdditionalInstallStep, logsDir: Path)
}
