/*
 * Maps each tool process that has no channel id but does have a connection with an installation
 * directory to that directory as a path. It then runs a collector over the tool manager's model
 * with this map.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.channelIdOrNull
import com.jetbrains.toolbox.tools.model.connectionOrNull
import kotlinx.coroutines.flow.collectLatest
import okio.Path.Companion.toPath

internal suspend fun ToolProcessManagerImpl.collectProcessesWithoutChannel(
    processes: Map<ToolProcessManagerImpl.ToolProcessId, ToolProcessManagerImpl.Companion.ToolProcessImpl>,
) {
    // Processes without a connection or directory are dropped; if two share a directory, toMap
    // keeps the later one.
    val procsWithoutChannel = processes.values
        .filter { it.stateMachine.state.value.channelIdOrNull == null }
        .mapNotNull {
            val connection = it.stateMachine.state.value.connectionOrNull ?: return@mapNotNull null
            val installationDirectory = connection.intelliJToolInformation?.installationDirectory ?: return@mapNotNull null
            val path = installationDirectory.toPath()
            return@mapNotNull path to it
        }.toMap()

    toolManager.model.collectLatest(ProcsWithoutChannelCollector(procsWithoutChannel)::invoke)
}
