/*
 * Streams the set of tool processes, either all of them or those of one channel, and each
 * process's state by its id; shutdown takes that id and a forced flag.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolProcessIdDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolProcessStateDto
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

/**
 * The tool processes running on the agent's side.
 */
@Rpc
interface ToolProcessService {
    fun processes(): Flow<Set<ToolProcessIdDto>>

    fun getProcessesByChannelId(channelId: RemoteChannelId): Flow<Set<ToolProcessIdDto>>

    fun getState(id: ToolProcessIdDto): Flow<ToolProcessStateDto>

    suspend fun shutdown(id: ToolProcessIdDto, forced: Boolean)
}
