/*
 * Offers Rider launch methods for file-system projects that a Visual Studio source refers to. A
 * lazily built state flow joins the ordered installed tools, filtered to visible Rider channels,
 * with whether the available-tools feed lists Rider. getLaunchMethods reads one snapshot of that
 * state per call, turns each installed channel into an open method ranked by list position, and
 * appends an install-and-open method only when the feed offers Rider.
 */
package com.jetbrains.toolbox.project.vs

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.project.AvailableToolInstallAndOpenProject
import com.jetbrains.toolbox.project.ExternalToolProjectSource
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.InstalledToolOpenProject
import com.jetbrains.toolbox.project.LaunchMethodId
import com.jetbrains.toolbox.project.LaunchMethodPriority
import com.jetbrains.toolbox.project.LaunchMethodUpdater
import com.jetbrains.toolbox.project.LaunchMethodWithPriority
import com.jetbrains.toolbox.project.Project
import com.jetbrains.toolbox.project.ProjectSource
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.hidden
import com.jetbrains.toolbox.util.getOrderedTools
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class RiderLaunchMethodUpdater(
    toolManager: ToolManager,
    availableToolFlow: StateFlow<AvailableTools>,
    settingsManager: SettingsManager,
    coroutineScope: CoroutineScope
) : LaunchMethodUpdater<RiderLaunchMethodUpdater.ExternalState>(coroutineScope) {
    data class ExternalState(
        val installedRiders: List<Pair<ChannelId, ChannelState>>,
        val isRiderAvailable: Boolean
    )

    // Installed, visible Rider channels combined with whether Rider can be installed from the feed
    override val externalStateFlow: StateFlow<ExternalState> by lazy {
        /**
         * combine emits only after both sources have emitted, and stateIn with Eagerly starts
         * collecting in coroutineScope at once, so until then the value is an empty list and
         * false, which yields no launch methods.
         */
        combine(
            toolManager.getOrderedTools(settingsManager).map { tools ->
                tools.filter { it.second.tool.toolId == rider && !it.second.tool.hidden }
            },
            availableToolFlow.map { it.tools.containsKey(rider) },
            ::ExternalState
        ).stateIn(coroutineScope, SharingStarted.Eagerly, ExternalState(emptyList(), false))
    }

    /**
     * Only a FileSystemProject with at least one external-tool source marked VISUAL_STUDIO gets
     * methods; any other project or source mix returns an empty list.
     */
    override suspend fun getLaunchMethods(
        project: Project,
        sources: Collection<ProjectSource>,
        externalState: ExternalState
    ): List<LaunchMethodWithPriority> =
        if (project is FileSystemProject &&
            sources.filterIsInstance<ExternalToolProjectSource>()
                .any { it.externalTool == ExternalToolProjectSource.Tool.VISUAL_STUDIO }
        ) {
            val installedRiders = externalState.installedRiders
            val isRiderAvailable = externalState.isRiderAvailable

            // The tieBreaker is the channel's index in the ordered tool list, so with two Rider
            // channels the first gets 0 and the second 1, keeping the tool manager's order among
            // open methods.
            val openMethods = installedRiders.mapIndexed { index, (channelId, _) ->
                LaunchMethodWithPriority(
                    InstalledToolOpenProject(
                        id = LaunchMethodId("open-$channelId"),
                        channelId = channelId,
                    ),
                    LaunchMethodPriority(
                        type = LaunchMethodPriority.Type.SIMILAR_METHOD_USED,
                        tieBreaker = index.toLong()
                    )
                )
            }

            // The install method is still offered when Rider channels are installed, but it is
            // typed OTHER, whereas open methods use SIMILAR_METHOD_USED.
            val installMethods = if (!isRiderAvailable)
                emptyList()
            else
                listOf(
                    LaunchMethodWithPriority(
                        AvailableToolInstallAndOpenProject(
                            id = LaunchMethodId("install-$rider"),
                            toolId = rider
                        ),
                        LaunchMethodPriority(
                            type = LaunchMethodPriority.Type.OTHER,
                            tieBreaker = 0
                        )
                    )
                )

            openMethods + installMethods
        } else
            emptyList()

    override val order: Int = 4

    /**
     * One tool id serves the channel filter, the feed lookup and the install method's id and
     * target.
     */
    private val rider = WellKnownApplications.rider
}
