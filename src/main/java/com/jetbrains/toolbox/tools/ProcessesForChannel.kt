/*
 * Emits the set of tool processes whose current state belongs to one given channel.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.model.channelIdOrNull
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Set<ToolProcessManagerImpl.Companion.ToolProcessImpl>>.emitProcessesForChannel(
    pairs: Array<Pair<ToolProcessManagerImpl.Companion.ToolProcessImpl, ToolProcessState>>,
    channelId: ChannelId,
) {
    // States whose channelIdOrNull is null never equal the non-null channelId; toSet drops
    // repeated processes, and an empty array emits an empty set.
    val processesForChannel = pairs.filter { (_, state: ToolProcessState) -> state.channelIdOrNull == channelId }.map { it.first }.toSet()
    emit(processesForChannel)
}
