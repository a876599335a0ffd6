/*
 * Merges the local tool list with the tool lists of all active environments into one map keyed by
 * (environment id, channel id). The map is kept as a state flow that starts collecting as soon as
 * the aggregator is built. The remote part is rebuilt whenever the set of active environments
 * changes or an environment's raw interfaces change. Per-environment views are filtered out of
 * that single map.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.tool.ToolStateAggregator
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions.activeEnvironments
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * The installed tools of this machine (under [DevEnvironmentId.Local]) and of every connected
 * environment, read through each environment's remote tool state manager.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class RemoteToolStateAggregator(
    devEnvironmentManager: DevEnvironmentManager,
    private val localToolStateManager: ToolStateManager,
    coroutineScope: CoroutineScope,
) : ToolStateAggregator {

    /**
     * flatMapLatest drops the subscriptions for the previous environment list each time the list
     * changes. The empty case needs its own flow because combine over no flows never emits, which
     * would keep the merged map below from ever getting a value.
     */
    private val remoteTools: Flow<Map<Pair<DevEnvironmentId, ChannelId>, ToolDescription>> =
        devEnvironmentManager.activeEnvironments.flatMapLatest { environments ->
            if (environments.isEmpty()) {
                flowOf(emptyMap())
            } else {
                // Keys cannot clash across environments because each key carries its environment
                // id, so the fold just joins the maps.
                combine(environments.map { environment ->
                    toolsOf(environment).map { tools -> tools.associate { (channelId, tool) -> (environment.id to channelId) to tool } }
                }) { maps -> maps.fold(emptyMap()) { all, map -> all + map } }
            }
        }

    /**
     * The local list is requested only when the flow is collected, inside the collecting
     * coroutine. combine waits until both sides have emitted once, and until then getTools returns
     * the initial empty map.
     */
    private val tools: StateFlow<Map<Pair<DevEnvironmentId, ChannelId>, ToolDescription>> =
        combine(flow { emitAll(localToolStateManager.getOrderedTools()) }, remoteTools) { local, remote ->
            local.associate { (channelId, tool) -> (DevEnvironmentId.Local to channelId) to tool } + remote
        }.stateIn(coroutineScope, SharingStarted.Eagerly, emptyMap())

    /**
     * An environment without raw interfaces contributes an empty list, so it never holds back the
     * combine above; when raw interfaces appear, a tool state manager is created on their
     * connection scope.
     */
    private fun toolsOf(environment: DevEnvironment): Flow<List<Pair<ChannelId, ToolDescription>>> =
        environment.rawInterfaces.flatMapLatest { rawInterfaces ->
            if (rawInterfaces == null) {
                flowOf(emptyList())
            } else {
                flow { emitAll(rawInterfaces.getToolStateManager(rawInterfaces.connectionScope).getOrderedTools()) }
            }
        }

    override suspend fun getTools(): StateFlow<Map<Pair<DevEnvironmentId, ChannelId>, ToolDescription>> = tools

    /**
     * A view of the shared map, e.g. keys (Local, a) and (E, b) with E asked for give {b}.
     */
    override suspend fun getTools(devEnvironmentId: DevEnvironmentId): StateFlow<Map<ChannelId, ToolDescription>> =
        tools.mapState { all ->
            all.filterKeys { it.first == devEnvironmentId }.mapKeys { it.key.second }
        }
}
