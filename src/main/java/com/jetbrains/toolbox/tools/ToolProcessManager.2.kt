package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ToolProcessState

/**
 * Exiting maps to STOPPED here but to PREPARING for project status; every state not listed falls
 * to UNKNOWN.
 */
fun ToolProcessState.toToolStatus() = when (this) {
    is ToolProcessState.ToolError -> ToolStatus.ERROR
    is ToolProcessState.RunningProcess -> ToolStatus.RUNNING
    is ToolProcessState.Exiting,
    is ToolProcessState.Terminated -> ToolStatus.STOPPED
    else -> ToolStatus.UNKNOWN
}


/**
 * No else branch, so a new state stops compilation until it is mapped here.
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
