/*
 * Tracks tool processes and derives statuses from their states. The interface offers lookups by
 * PID or channel, StateFlows of process sets and of per-channel and per-project statuses, and a
 * launch call that returns the new ToolProcess. Two extension functions map a ToolProcessState to
 * a ToolStatus or to a ProjectStatus.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.model.ToolProcess
import com.jetbrains.toolbox.tools.model.ToolProcessState

import kotlinx.coroutines.flow.StateFlow

/**
 * Manager for managing all Tool process.
 */
interface ToolProcessManager {

    suspend fun findByPid(pid: Pid): ToolProcess?

    suspend fun findByChannelId(channelId: ChannelId): ToolProcess?

    suspend fun getProcessesForChannel(channelId: ChannelId): StateFlow<Set<ToolProcess>>

    suspend fun getProcesses(): StateFlow<Set<ToolProcess>>

    suspend fun launchTool(
        channelId: ChannelId,
        toolId: String,
        projectId: String? = null,
        arguments: List<String>? = null,
        runAsMode: RunAsMode? = null,
        runInSplitMode: Boolean? = null,
        stdoutHandler: ProcessOutputHandler? = null,
        stderrHandler: ProcessOutputHandler? = null,
        parameters: ToolParameters? = null,
    ): ToolProcess

    suspend fun getStatusPerChannel(): StateFlow<Map<ChannelId, ToolStatus>>

    suspend fun getStatusPerProject(): StateFlow<Map<ProjectId, ProjectStatus>>
}

/**
 * Only errors, running processes and exiting or terminated ones get a definite status. NoProcess,
 * Launching, Discovering and DiscoveringViaStatus fall to UNKNOWN through else, as would any state
 * added later.
 */
fun ToolProcessState.toToolStatus() = when (this) {
    is ToolProcessState.ToolError -> ToolStatus.ERROR
    is ToolProcessState.RunningProcess -> ToolStatus.RUNNING
    is ToolProcessState.Exiting,
    is ToolProcessState.Terminated -> ToolStatus.STOPPED
    else -> ToolStatus.UNKNOWN
}


/**
 * Without an else branch, this when must name every state, so a new ToolProcessState fails to
 * compile here. Exiting reads as PREPARING for a project but STOPPED for a tool.
 */
fun ToolProcessState.toProjectStatus() = when (this) {
    ToolProcessState.NoProcess -> ProjectStatus.CLOSED
    is ToolProcessState.Launching,
    is ToolProcessState.Exiting -> ProjectStatus.PREPARING
    is ToolProcessState.Discovering -> ProjectStatus.UNKNOWN
    is ToolProcessState.DiscoveringViaStatus -> ProjectStatus.UNKNOWN
    is ToolProcessState.ToolError -> ProjectStatus.ERROR
    is ToolProcessState.RunningProcess -> ProjectStatus.READY
    is ToolProcessState.Terminated -> ProjectStatus.CLOSED
}
