/*
 * Reapplies a tool's post-install steps after an update, giving the shared routine both the new
 * and the previous instance. Unlike the install path, it applies no source check and no step
 * filter, and it calls no cleanup hook.
 */
package com.jetbrains.toolbox.tools.additionalstep

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.model.InstallStepAdjuster
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUpdateConfigurator
import kotlinx.coroutines.flow.StateFlow
import okio.FileSystem

/**
 * It takes the same collaborators as the install configurator, minus the cleanup manager.
 */
internal class PostUpdateConfigurator(
    private val adjusters : List<InstallStepAdjuster>,
    private val processLauncher: ProcessLauncher,
    private val fileSystem: FileSystem,
    private val fileUtils: FileUtils,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
) : ToolUpdateConfigurator {

    override val priority: ToolConfigurator.Priority
        get() = ToolConfigurator.Priority.LOW

    /**
     * It reuses the install wording, so the status text reads the same for updates.
     */
    override val displayName: StateFlow<LocalizableString> =
        SingleStateFlow(trl("Applying additional post-install steps…"))

    /**
     * Steps are read from the updated tool's definition, never from the previous instance.
     */
    override suspend fun configureAfterUpdate(
        toolInstance: ToolInstance,
        previousToolInstance: ToolInstance,
    ): ToolInstance {
        // previousToolInstance is passed through as given.
        applyAdditionalInstallSteps(
            steps = toolInstance.tool.postInstall.steps,
            adjusters = adjusters,
            tool = toolInstance,
            processLauncher = processLauncher,
            fileSystem = fileSystem,
            fileUtils = fileUtils,
            previousToolInstance = previousToolInstance,
            intellijDirectoriesPathResolver = intellijDirectoriesPathResolver
        )
        // The updated instance is returned as received.
        return toolInstance
    }
}
