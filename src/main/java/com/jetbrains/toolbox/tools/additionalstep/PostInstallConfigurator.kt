/*
 * Runs a tool's declared post-install steps once installation finishes, then always hands the
 * instance to the cleanup manager. The constructor's collaborators are forwarded unchanged to the
 * shared applyAdditionalInstallSteps routine. The class keeps no state of its own between calls.
 */
package com.jetbrains.toolbox.tools.additionalstep

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.manager.tool.ToolCleanupManager
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.InstallStepAdjuster
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstallConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.flow.StateFlow
import okio.FileSystem

/**
 * Each collaborator is kept only to be forwarded, and the adjuster list is passed whole, whether
 * empty or not.
 */
internal class PostInstallConfigurator(
    private val adjusters : List<InstallStepAdjuster>,
    private val processLauncher: ProcessLauncher,
    private val toolCleanupManager: ToolCleanupManager,
    private val fileSystem: FileSystem,
    private val fileUtils: FileUtils,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
) : ToolInstallConfigurator {

    override val priority: ToolConfigurator.Priority
        get() = ToolConfigurator.Priority.LOW

    /**
     * A single fixed, localized status text is exposed as a flow that never changes.
     */
    override val displayName: StateFlow<LocalizableString> =
        SingleStateFlow(trl("Applying additional post-install steps…"))

    override suspend fun configureAfterInstall(toolInstance: ToolInstance): ToolInstance {
        // Detected installs are not managed here, so their post-install steps are skipped
        if (toolInstance.channel.history.source != InstallSource.Detected) {
            // The step with id intellij.plugins.update is removed and the remaining steps are
            // passed as listed. If filtering leaves nothing, an empty list is still passed.
            applyAdditionalInstallSteps(
                steps = toolInstance.tool.postInstall.steps
                    .filterNot { it.id == "intellij.plugins.update" },
                adjusters = adjusters,
                tool = toolInstance,
                processLauncher = processLauncher,
                fileSystem = fileSystem,
                fileUtils = fileUtils,
                intellijDirectoriesPathResolver = intellijDirectoriesPathResolver
            )
        }
        // This call sits outside the source check, so Detected instances reach the cleanup hook
        // too. It runs only after any steps above have returned.
        toolCleanupManager.postInstallHook(toolInstance)

        // The same instance comes back, whatever the steps did.
        return toolInstance
    }
}
