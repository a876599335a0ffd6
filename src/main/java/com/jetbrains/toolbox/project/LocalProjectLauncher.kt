/*
 * Routes a launch request for a local project to an installed tool. Folder projects open by path,
 * VCS repositories open through a git checkout link, and tools that are only available raise an
 * error naming the tool. Both installed-tool paths look up the channel's tool id in the tool
 * manager's current model and wait for the launch to finish. Remote projects are reported as not
 * launchable.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.ToolLaunchManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import kotlinx.coroutines.flow.StateFlow
import okio.FileSystem
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

internal class LocalProjectLauncher(
    private val toolLaunchManager: ToolLaunchManager,
    private val toolManager: ToolManager,
    private val availableToolFlow: StateFlow<AvailableTools>,
    private val fileSystem: FileSystem,
) : ProjectLauncher {

    override suspend fun launch(project: Project, launchMethod: LaunchMethod) {
        // Any other pair, such as InstalledToolOpenProject with a project of another type, matches
        // no guard and falls to the no-op branch.
        when (launchMethod) {
            is InstalledToolOpenProject if project is FileSystemProject -> openWithInstalled(project, launchMethod)
            is InstalledToolOpenProject if project is VcsRepository -> cloneWithInstalled(project, launchMethod)

            is AvailableToolInstallAndOpenProject -> {
                // The error uses the stable build's "<tool name> <version name>", or the raw tool
                // id value when the tool or its stable build is absent.
                val toolName = availableToolFlow.value.tools[launchMethod.toolId]?.stableToolBuild?.let {
                    "${it.tool.name} ${it.version.name}"
                } ?: launchMethod.toolId.value
                throw ToolNotInstalledException(toolName)
            }

            else -> {} // no-op
        }
    }

    private suspend fun openWithInstalled(
        project: FileSystemProject,
        launchMethod: InstalledToolOpenProject,
    ) {
        // A missing folder fails here, before any channel lookup.
        if (!fileSystem.exists(project.path)) {
            throw ProjectPathDoesNotExistException(project.id, project.path)
        }

        val channelId = launchMethod.channelId
        val appType = toolManager.model.value[channelId]?.tool?.toolId
            ?: error("Channel ${channelId.toString()} not found")
        toolLaunchManager.launchTool(channelId, appType.value, project.path.toString()).await()
    }

    private suspend fun cloneWithInstalled(
        project: VcsRepository,
        launchMethod: InstalledToolOpenProject,
    ) {
        val channelId = launchMethod.channelId
        val appType = toolManager.model.value[channelId]?.tool?.toolId
            ?: error("Channel ${channelId.toString()} not found")
        // The clone URL is URL-encoded so its characters cannot break the query string, and the
        // link requires the Git4Idea plugin.
        toolLaunchManager.launchTool(
            channelId,
            appType.value,
            "jetbrains://idea/checkout/git?checkout.repo=${URLEncoder.encode(project.cloneUrl.toString(), StandardCharsets.UTF_8)}&idea.required.plugins.id=Git4Idea"
        ).await()
    }

    override fun canLaunch(project: Project): Boolean =
        project !is RemoteProject
}
