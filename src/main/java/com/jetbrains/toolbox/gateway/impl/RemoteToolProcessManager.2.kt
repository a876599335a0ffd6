package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.model.ToolRemoteDevStatus
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map

@OptIn(ExperimentalCoroutinesApi::class)
suspend fun ToolProcessManager.getRemoteDevStatus(channelId: ChannelId): Flow<List<ToolRemoteDevStatus>> {
    // flatMapLatest drops the state flows of the previous process list whenever the channel's
    // processes change.
    return getProcessesForChannel(channelId).flatMapLatest { processes ->
        val remoteDevStatuses = processes.orEmpty().map { toolProcess ->
            val processState = toolProcess.getState()
            // Processes whose state carries no remote dev status become null and are filtered out
            // below.
            processState.map { (it as? ToolProcessState.MaybeHasRemoteDevStatus)?.remoteDevStatus }
        }
        // combine over an empty list completes without emitting, so an explicit empty value is
        // needed or collectors would never learn the channel has no processes.
        if (remoteDevStatuses.isEmpty()) {
            SingleStateFlow(emptyList())
        } else {
            combine(remoteDevStatuses) { it.filterNotNull() }
        }
    }
}
