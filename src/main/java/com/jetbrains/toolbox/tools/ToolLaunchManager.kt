/*
 * Starts tools either by channel and tool id, with optional project, arguments, wait flag, run-as
 * mode and split mode, or by executable path with a required run-as mode. Both return a
 * Deferred<Unit>.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.tools.model.ChannelId

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.StateFlow

import okio.Path

interface ToolLaunchManager {

    fun launchTool(
        channelId: ChannelId,
        toolId: String,
        projectId: String? = null,
        arguments: List<String>? = null,
        wait: Boolean = false,
        runAsMode: RunAsMode? = null,
        runInSplitMode: Boolean? = null,
    ): Deferred<Unit>

    fun launchTool(
        path: Path,
        arguments: List<String>,
        asAdmin: RunAsMode,
    ): Deferred<Unit>

    val currentlyOpening: StateFlow<Set<ChannelId>>
}
