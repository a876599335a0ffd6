/*
 * Streams per-channel tool settings, in full or compact form, for all channels or for one, and
 * changes them one field at a time by channel id.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.CompactToolSettingsDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolSettingsDto
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

/**
 * The settings of the tools installed on the agent's side.
 */
@Rpc
interface ToolSettingsService {
    fun getAllSettings(): Flow<Map<RemoteChannelId, ToolSettingsDto>>

    fun getCompactSettings(): Flow<Map<RemoteChannelId, CompactToolSettingsDto>>

    fun getSettings(channelId: RemoteChannelId): Flow<ToolSettingsDto?>

    suspend fun setAutoUpdate(channelId: RemoteChannelId, value: Boolean)

    suspend fun setCustomName(channelId: RemoteChannelId, value: String)

    /**
     * variant is an Int, as is ToolSettingsDto.selectedUpdateToOption.
     */
    suspend fun selectUpdateToOption(channelId: RemoteChannelId, variant: Int)

    suspend fun setKeepUsingVersion(channelId: RemoteChannelId, value: Boolean)
}
