/*
 * Lets the app watch a long agent task by its id as a stream of state snapshots, and ask the agent
 * to cancel it.
 */
package com.jetbrains.toolbox.agentNetworkApi.progress

import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressId
import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressState
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

/**
 * Follows and cancels the agent's long tasks.
 */
@Rpc
interface NetworkProgressStateService {
    fun getProgressState(id: NetworkProgressId): Flow<NetworkProgressState>

    suspend fun cancel(id: NetworkProgressId)
}
