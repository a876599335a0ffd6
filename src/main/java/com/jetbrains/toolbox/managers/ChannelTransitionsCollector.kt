/*
 * Keeps exactly one collecting job per channel in step with the latest map of state machines. Each
 * call launches a job in the manager's coroutine scope for every channel not yet tracked, and
 * passes the shared producer scope to that job. It then cancels and drops the jobs of channels
 * missing from the map. The job map is owned by the caller and changed in place, so repeated calls
 * only start or stop the difference.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.common.TransitionEvent
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.State
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch

internal class ChannelTransitionsCollector(
    private val contextPerChannel: MutableMap<ChannelId, Job>,
    private val impl: ToolManagerImpl,
    private val scope: ProducerScope<TransitionEvent<State, ChannelEvent>>,
) {

    suspend fun collect(stateMachines: Map<ChannelId, StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>>) {
        for ((channelId, machine) in stateMachines) {
            // A channel that already has a job keeps it, even when its machine instance changed,
            // so no duplicate collectors run.
            if (!contextPerChannel.containsKey(channelId)) {
                // track state machine changes
                contextPerChannel[channelId] = impl.coroutineScope.launch {
                    collectChannelEvents(machine, scope)
                }
            }
        }

        // cancel and forget channels that are no longer present
        contextPerChannel.keys.filter { !stateMachines.containsKey(it) }.toSet().also { obsoleteChannelIds ->
            obsoleteChannelIds.forEach { contextPerChannel[it]?.cancel() }
            contextPerChannel.keys.removeAll(obsoleteChannelIds)
        }
    }
}
