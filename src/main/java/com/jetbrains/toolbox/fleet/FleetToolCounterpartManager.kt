/*
 * Links Fleet counterparts to toolbox channels, and installs or cancels them through the tool
 * manager. A lookup scans the inherited model state, turning each ChannelState into
 * ToolCounterpart.Fleet only when its tool id is Fleet's. Install first reuses a matching channel.
 * Otherwise it picks a build from the available-tools flow and installs that build.
 */
package com.jetbrains.toolbox.fleet

import com.jetbrains.toolbox.gateway.AbstractToolCounterpartManager
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.AvailableBuild
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.AvailableVersion
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import kotlinx.coroutines.flow.StateFlow

internal class FleetToolCounterpartManager(
    private val toolManager: ToolManager,
    private val availableTools: StateFlow<AvailableTools>
) :
    AbstractToolCounterpartManager(toolManager) {

    override suspend fun install(tool: ToolCounterpart): Pair<Boolean, ChannelId>? {
        // Yields (false, existing channel) when one already matches, (true, new channel) after
        // installing, or null when no build can be found.
        return findTool(tool)?.let { Pair(false, it) } ?: getToolBuild(tool)?.let {
            Pair(true, toolManager.install(it))
        }
    }

    override suspend fun cancel(tool: ToolCounterpart) {
        findTool(tool)?.let { toolManager.cancel(it) }
    }

    override fun findTool(tool: ToolCounterpart): ChannelId? {
        // Channels of other tools turn into null and so never match; when several match, the first
        // in map iteration order wins.
        return model.value.entries.firstOrNull { it.value.fromChannelState() == tool }?.key
    }

    override suspend fun getToolBuild(tool: ToolCounterpart): ToolBuild? {
        // Only Fleet counterparts can be turned into a build here.
        if (tool !is ToolCounterpart.Fleet) return null

        val app: ToolWithVersions = availableTools.value.tools[WellKnownApplications.fleet] ?: return null

        // Every version's builds are flattened into (version, build) pairs, and the first build
        // whose id equals the requested build number is kept, so a build listed under version V
        // becomes (V, that build).
        val available: Pair<AvailableVersion, AvailableBuild> =
            app.versions.flatMap { version ->
                version.builds.map { version.version to it }
            }
                .firstOrNull { it.second.id == tool.build }
                ?: return null
        return ToolBuild(app.tool, available.first, available.second)
    }

    private fun ChannelState.fromChannelState(): ToolCounterpart? {
        return when {
            tool.toolId == WellKnownApplications.fleet -> ToolCounterpart.Fleet(tool.buildNumber)
            else -> null
        }
    }
}
