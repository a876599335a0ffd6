package com.jetbrains.toolbox.gateway.tool

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import kotlinx.coroutines.flow.StateFlow
import kotlin.Pair

/**
 * Provides access to the gathered state of all installed tools across all environments.
 */
interface ToolStateAggregator {

    /**
     * Provides access to the aggregated tools state of all environments and all channels.
     */
    suspend fun getTools(): StateFlow<Map<Pair<DevEnvironmentId, ChannelId>, ToolDescription>>

    /**
     * Provides access to the aggregated tools state of requested environment and all channels.
     */
    suspend fun getTools(devEnvironmentId: DevEnvironmentId): StateFlow<Map<ChannelId, ToolDescription>>
}
