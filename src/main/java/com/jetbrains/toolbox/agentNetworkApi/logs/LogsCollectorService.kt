package com.jetbrains.toolbox.agentNetworkApi.logs

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.MultipartBlobDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

/**
 * The logs on the agent's side, for a logs archive.
 */
@Rpc
interface LogsCollectorService {
    suspend fun logExists(channelId: RemoteChannelId): Boolean

    /**
     * A zip of the agent's logs and, when [channelId] is given, the tool's logs.
     */
    fun collectLogs(channelId: RemoteChannelId?, includeAll: Boolean): Flow<MultipartBlobDto>
}
