/*
 * Launches tools as coroutines and tracks which channels are currently opening. A channel launch
 * marks the channel in a shared state flow, starts the process through the process manager and
 * keeps the mark for three seconds. It then clears the mark even on failure and can optionally
 * suspend until the process terminates. A path launch is passed straight to the tool launcher.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.update
import okio.Path
import kotlin.time.Duration.Companion.seconds

class LocalToolLaunchManager(
    private val toolLauncher: ToolLauncher,
    private val toolProcessManager: ToolProcessManager,
    private val coroutineScope: CoroutineScope
) : ToolLaunchManager {

    /**
     * Updated through update, so concurrent launches keep each other's changes; two overlapping
     * launches of one channel share a single entry, and the first to finish clears it.
     */
    override val currentlyOpening: MutableStateFlow<Set<ChannelId>> = MutableStateFlow(setOf())

    override fun launchTool(
        channelId: ChannelId,
        toolId: String,
        projectPath: String?,
        launchArguments: List<String>?,
        wait: Boolean,
        runAs: RunAsMode?,
        runInSplitMode: Boolean?
    ): Deferred<Unit> = coroutineScope.async {
        val process = try {
            currentlyOpening.update { it + channelId }
            val process = toolProcessManager.launchTool(channelId, toolId, projectPath, launchArguments, runAs, runInSplitMode)
            // keep the channel marked as opening for a few seconds after launch
            delay(3.seconds)
            process
        } finally {
            // Also runs on a launch error or on cancellation during the delay; the exception then
            // completes the Deferred exceptionally.
            currentlyOpening.update { it - channelId }
        }
        if (wait) {
            // Suspends until the first Terminated state, so the Deferred completes only once the
            // process has ended.
            process.getState().takeWhile { it != ToolProcessState.Terminated }.collect()
        }
    }

    override fun launchTool(
        path: Path,
        arguments: List<String>,
        runAsMode: RunAsMode
    ): Deferred<Unit> {
        return toolLauncher.launchChildTool(
            path = path,
            arguments = arguments,
            runAs = runAsMode,
        )
    }
}
