/*
 * Turns a map of Fleet statuses per channel into Ok or Error status events on the matching tool
 * processes, carrying no projects and no remote-dev status.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.fleet.FleetStatus
import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.Companion.ToolProcessImpl
import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.ToolProcessId
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import com.jetbrains.toolbox.tools.model.channelIdOrNull

internal class FleetStatusCollector(private val processes: Map<ToolProcessId, ToolProcessImpl>) {

    suspend operator fun invoke(fleetStatuses: Map<ChannelId, FleetStatus>) {
        fleetStatuses.forEach { (id, status) ->
            // Find the process whose current state belongs to this channel
            val process = processes.values.firstOrNull { it.getState().value.channelIdOrNull == id }
            // Channels with no matching process are skipped; when several processes share the
            // channel, only the first one found is updated.
            if (process == null) return@forEach

            // Any non-null error marks the process Error; otherwise it is Ok.
            if (status.error != null) {
                process.stateMachine.process(ToolProcessEvent.Status(ToolProcessEvent.Status.ProcState.Error, setOf(), null))
            } else {
                process.stateMachine.process(ToolProcessEvent.Status(ToolProcessEvent.Status.ProcState.Ok, setOf(), null))
            }
        }
    }
}
