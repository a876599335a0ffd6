/*
 * Publishes the detected Fleet projects, rescanning through FleetProjectScanner against a private
 * list of Fleet sources. That list is rebuilt from installed channels and the available tool
 * catalog. A rescan replaces the published state when the list changes, when the watcher reports
 * the scanner's recentShips file, and when the refresh trigger fires, each reading the current
 * list.
 */
package com.jetbrains.toolbox.project.fleet

import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.project.DetectedProject
import com.jetbrains.toolbox.project.ProjectDetector
import com.jetbrains.toolbox.project.ProjectRefreshTrigger
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class FleetProjectDetector(
    fleetProjectScanner: FleetProjectScanner,
    availableTools: StateFlow<AvailableTools>,
    toolManager: ToolManager,
    fileSystemWatcher: FileSystemWatcher,
    projectRefreshTrigger: ProjectRefreshTrigger,
    coroutineScope: CoroutineScope
) : ProjectDetector {
    /**
     * Replaced wholesale by each scan, and empty until the first scan finishes.
     */
    private val _state = MutableStateFlow<Collection<DetectedProject>>(emptySet())
    override val state: StateFlow<Collection<DetectedProject>> = _state.asStateFlow()

    /**
     * Empty until combine first emits, so a scan started before then gets an empty list.
     */
    private val sources = MutableStateFlow<Collection<FleetSource>>(emptyList())

    init {
        // Registers the file whose change events the second collector filters for.
        fileSystemWatcher.watch(fleetProjectScanner.recentShips)

        // Fleet sources are the installed Fleet channels followed by the latest available stable Fleet version
        coroutineScope.launch {
            // combine emits only after both flows have a value, then recomputes the whole list
            // whenever either updates.
            combine(availableTools, toolManager.model) { available, installed ->
                installedFleetSources(installed) + availableFleetSources(available)
            }.collect { sources.value = it }
        }
        // UNDISPATCHED runs this block up to its first suspension before init returns, so watcher
        // events are being collected by the end of construction.
        coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
            fileSystemWatcher.events.collect { event ->
                if (event.file == fleetProjectScanner.recentShips) {
                    _state.value = fleetProjectScanner.scanSources(sources.value)
                }
            }
        }
        coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
            projectRefreshTrigger.events.collect {
                _state.value = fleetProjectScanner.scanSources(sources.value)
            }
        }
        coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
            // collectLatest drops work still pending for an older list when a newer one arrives;
            // the initial empty list is scanned at once.
            sources.collectLatest { sources -> _state.value = fleetProjectScanner.scanSources(sources) }
        }
    }

    /**
     * Keeps only channels whose tool is Fleet, pairing each channel id with that tool's version
     * name.
     */
    private fun installedFleetSources(installed: Map<ChannelId, ChannelState>): List<FleetSource> = installed
        .filterValues { channel -> channel.tool.toolId == WellKnownApplications.fleet }
        .map { (channelId, channel) -> FleetSource(channelId, channel.tool.versionName) }

    /**
     * Yields at most one source, with a null channel id and the stable release's major version
     * name, or none when Fleet is absent from the catalog.
     */
    private fun availableFleetSources(available: AvailableTools): List<FleetSource> =
        available.tools[WellKnownApplications.fleet]
            ?.let { fleet -> listOf(FleetSource(null, fleet.stableVersionWithBuilds.version.majorVersion.name)) }
            ?: emptyList()
}
