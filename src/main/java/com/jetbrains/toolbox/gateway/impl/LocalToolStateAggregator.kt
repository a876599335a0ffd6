/*
 * Exposes this machine's tool list in the shape the aggregator interface expects, with every key
 * tagged as the local environment; any other environment id gets a constant empty map.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.tool.ToolStateAggregator
import com.jetbrains.toolbox.tools.LocalToolStateManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import kotlinx.coroutines.flow.StateFlow

/**
 * The tools of this machine only, under [DevEnvironmentId.Local]; used when remote development is off.
 */
class LocalToolStateAggregator(private val localToolStateManager: LocalToolStateManager) : ToolStateAggregator {
    /**
     * Keys each (channel, tool) pair by (Local, channel); if a channel appears twice, associate
     * keeps the later tool.
     */
    override suspend fun getTools(): StateFlow<Map<Pair<DevEnvironmentId, ChannelId>, ToolDescription>> =
        localToolStateManager.getOrderedTools().mapState { tools ->
            tools.associate { (channelId, tool) -> (DevEnvironmentId.Local to channelId) to tool }
        }

    override suspend fun getTools(devEnvironmentId: DevEnvironmentId): StateFlow<Map<ChannelId, ToolDescription>> =
        if (devEnvironmentId == DevEnvironmentId.Local) {
            localToolStateManager.getOrderedTools().mapState { it.toMap() }
        } else {
            // A fixed empty flow that never changes, since no remote tools are tracked here.
            SingleStateFlow(emptyMap())
        }
}
