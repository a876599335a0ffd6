package com.jetbrains.toolbox.agentNetworkApi.event

import com.jetbrains.toolbox.agentNetworkApi.event.dto.NotificationDto
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

/**
 * What the agent asks the app to show or open.
 */
@Rpc
interface EventService {
    fun notifications(): Flow<NotificationDto>

    fun openUrlRequests(): Flow<String>
}
