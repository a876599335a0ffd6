/*
 * Builds the welcome screen view state for one tool channel and forwards the screen's actions. The
 * state flow merges the tool manager's model with the project manager's state. It looks up this
 * channel, requires an installed tool, derives the update flags, and collects the file-system
 * projects linked to the tool's open-project launch method. Dialog actions run on the given
 * coroutine scope through the welcome screen helper. Launching a project reads the project
 * manager's state at the moment the coroutine runs.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.InstalledToolOpenProject
import com.jetbrains.toolbox.project.Project
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.tools.launcher.ToolWelcomeScreenHelper
import com.jetbrains.toolbox.tools.launcher.ToolWelcomeScreenHelper.WelcomeScreenDialog
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class WelcomeScreenModelImpl(
    private val channelId: ChannelId,
    private val toolManager: ToolManager,
    private val projectManager: ProjectManager,
    private val helper: ToolWelcomeScreenHelper,
    private val coroutineScope: CoroutineScope,
) : WelcomeScreenModel {
    /**
     * The state is null while the channel is unknown or its tool isn't installed; the early
     * returns leave the lambda with null instead of throwing.
     */
    override val state: StateFlow<WelcomeScreenViewState?> =
        toolManager.model.combineStates(projectManager.state) { toolModel, projectModel ->
            val meta: ChannelState = toolModel[channelId] ?: run {
                Logger.warn("Couldn't find meta for $channelId")
                return@combineStates null
            }
            val tool: InstalledTool = meta.tool as? InstalledTool ?: run {
                Logger.warn("Tool in $channelId is not installed yet")
                return@combineStates null
            }

            val changeOptions = meta.changeOptions
            // Applying an update needs an idle channel whose change options are ready, while
            // skipping is also offered when an update is pending, so an UpdatePending channel
            // yields canBeUpdated false but canUpdateBeSkipped true.
            val canBeUpdated = meta is ChannelState.Idle && meta.changeOptions.isReadyToApply
            val canUpdateBeSkipped = meta is ChannelState.Idle || meta is ChannelState.UpdatePending

            val update = changeOptions.update
            val downgrade = changeOptions.downgrade

            // Only launch methods that open a project in this same installed tool channel are
            // kept, and other tools' methods are ignored.
            val launchMethods = projectModel.launchMethods.filter {
                it is InstalledToolOpenProject && it.channelId == channelId
            }
            // Projects that have this tool's first launch method among their launch methods
            val projectIds = launchMethods.firstOrNull()?.let { first ->
                projectModel.launchMethodsForProjects.mapNotNull {
                    if (it.value.containsKey(first.id)) it.key else null
                }
            } ?: listOf()
            // Projects that aren't file-system projects are dropped, and the rest are ordered
            // newest first by lastModified, so a project modified later appears above older ones.
            val projects: List<FileSystemProject> =
                projectModel.projects.filterIsInstance<FileSystemProject>().filter { project ->
                    projectIds.contains(project.id)
                }
                    .sortedByDescending { it.lastModified }

            WelcomeScreenViewState(
                tool.toolName,
                tool.versionName,
                tool.icon,
                update,
                downgrade,
                canBeUpdated,
                canUpdateBeSkipped,
                projects
            )
        }

    override fun createProject() {
        showDialog(WelcomeScreenDialog.NewProject)
    }

    override fun openProject() {
        showDialog(WelcomeScreenDialog.OpenProject)
    }

    override fun cloneFromVcs() {
        showDialog(WelcomeScreenDialog.VcsCheckout)
    }

    override fun customizeIde() {}

    override fun plugins() {
        showDialog(WelcomeScreenDialog.Plugins)
    }

    override fun learn() {}

    override fun settings() {
        showDialog(WelcomeScreenDialog.Settings)
    }

    override fun whatsNew() {}

    override fun otherVersions() {}

    override fun update() {}

    override fun skipUpdate() {}

    override fun downgrade() {}

    override fun uninstall() {}

    override fun launchProject(id: ProjectId) {
        coroutineScope.launch {
            // The state is read when the coroutine runs, not when launchProject is called, and an
            // unknown id ends the coroutine without launching anything.
            val projectsModel: ProjectManager.Model = projectManager.state.value
            val project: Project =
                projectsModel.get(id) ?: return@launch
            // The first entry in the project's sorted launch methods is the one used.
            val method = projectsModel.sortedLaunchMethods(project.id).first()
            projectManager.launch(project, method)
        }
    }

    private fun showDialog(dialog: WelcomeScreenDialog) {
        coroutineScope.launch {
            try {
                helper.showWelcomeScreenDialog(channelId.value, dialog)
            } catch (error: Throwable) {
                // Failures from the helper are logged here rather than passed on into the
                // coroutine scope.
                Logger.error(error, "Unable to launch tool (channelId=$channelId) for welcome screen dialog $dialog")
            }
        }
    }
}
