/*
 * Builds Fleet launch methods for file-system projects: one "open" method per installed,
 * non-hidden Fleet channel, ranked in the user's tool order, plus an "install and open" method
 * whenever Fleet appears in the available-tools catalog. The external state combines the ordered
 * tool list from the tool manager with the available-tools flow. It is kept as a StateFlow that
 * starts eagerly in the supplied scope. getLaunchMethods then derives its list from the project
 * type and that state snapshot alone.
 */
package com.jetbrains.toolbox.project.fleet

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.project.AvailableToolInstallAndOpenProject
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
import com.jetbrains.toolbox.tools.model.hidden
import com.jetbrains.toolbox.util.getOrderedTools

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class FleetLaunchMethodUpdater(
    toolManager: ToolManager,
    availableToolFlow: StateFlow<AvailableTools>,
    settingsManager: SettingsManager,
    coroutineScope: CoroutineScope,
) : LaunchMethodUpdater<FleetLaunchMethodUpdater.ExternalState>(coroutineScope) {

    val fleetId = WellKnownApplications.fleet

    // Installed, visible Fleet channels in user order, combined with whether Fleet can be installed
    override val externalStateFlow: StateFlow<ExternalState> by lazy {
        // combine emits only once both sources have emitted, so until then the initial state (no
        // channels, not available) yields just an empty list.
        combine(
            toolManager.getOrderedTools(settingsManager).map { tools ->
                tools.filter { (_, channel) ->
                    channel.tool.toolId == fleetId && !channel.tool.hidden
                }.map {
                    // Only the ChannelId is kept, and filtering preserves the order that
                    // getOrderedTools produced.
                    it.first
                }
            },
            availableToolFlow.map { it.tools.containsKey(fleetId) },
            ::ExternalState
        ).stateIn(coroutineScope, SharingStarted.Eagerly, ExternalState(emptyList(), false))
    }

    override val order: Int = 5

    /**
     * Snapshot passed to getLaunchMethods; the destructuring there depends on this field order.
     */
    public data class ExternalState(
        val installedOrderedFleets: List<ChannelId>,
        val isFleetAvailable: Boolean,
    )

    override suspend fun getLaunchMethods(
        project: Project,
        sources: Collection<ProjectSource>,
        externalState: ExternalState
    ): List<LaunchMethodWithPriority> {
        val (installedOrderedFleets, isFleetAvailable) = externalState

        return when (project) {
            is FileSystemProject -> {
                // The list index becomes the promoted rank: with channels A and B installed,
                // open-A gets PROMOTED 0 and open-B gets PROMOTED 1.
                installedOrderedFleets.mapIndexed{index, channelId ->
                    LaunchMethodWithPriority(
                        InstalledToolOpenProject(
                            LaunchMethodId("open-$channelId"),
                            channelId,
                        ),
                        LaunchMethodPriority(LaunchMethodPriority.Type.PROMOTED, index.toLong())
                    )
                } + when {
                    // The install entry is added whenever Fleet is available, even when channels
                    // are already installed, and is ranked OTHER with -1.
                    isFleetAvailable -> {
                        listOf(
                            LaunchMethodWithPriority(
                                AvailableToolInstallAndOpenProject(
                                    LaunchMethodId("install-$fleetId"),
                                    fleetId,
                                ),
                                LaunchMethodPriority(LaunchMethodPriority.Type.OTHER, -1)
                            )
                        )
                    }
                    else -> listOf()
                }
            }
            else -> listOf()
        }
    }
}
