/*
 * Launches installed tools and child tools asynchronously in the given scope. launchTool looks up
 * the channel in the tool manager's current model and takes the run-as mode and arguments from the
 * channel settings when the caller passes none. It then publishes the launch on toolLaunch and
 * hands both parameter sets to the process launcher. Child tools skip the model lookup and are not
 * published.
 */
package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.InstalledTool
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import okio.Path

class LocalToolLauncher(
    private val processLauncher: ProcessLauncher,
    private val toolManager: ToolManager,
    private val coroutineScope: CoroutineScope,
) : ToolLauncher {

    /**
     * With no replay or buffer, emit waits until all current subscribers take the event; with no
     * subscribers the event is lost.
     */
    private val _toolLaunch = MutableSharedFlow<ToolLauncher.ToolLaunch>()
    override val toolLaunch: SharedFlow<ToolLauncher.ToolLaunch> = _toolLaunch.asSharedFlow()

    override fun launchTool(
        channelId: ChannelId,
        projectPath: String?,
        wait: Boolean,
        runAs: RunAsMode?,
        launchArguments: List<String>?,
    ): Deferred<Unit> {
        return coroutineScope.async {
            // error() throws inside async, so a missing channel or a tool that is not installed
            // surfaces when the Deferred is awaited.
            val channel = toolManager.model.value[channelId]
                ?: error("Channel $channelId not found")
            val tool = channel.tool as? InstalledTool
                ?: error("Channel $channelId is in invalid state")

            val runAsMode = runAs ?: channel.channel.run {
                if (runAsAdministrator) RunAsMode.RunAsAdministrator else RunAsMode.RunAsUser
            }
            // An explicit list, even an empty one, replaces the channel's arguments. For example,
            // null launch arguments, channel args [-x] and project /p give [-x, /p].
            val arguments = (launchArguments ?: channel.channel.launchArguments) + listOfNotNull(projectPath)

            val toolParams = ToolParameters.of(tool, channel.channel)
            val processParams = ProcessParameters(
                arguments = arguments,
                wait = wait,
                asAdmin = runAsMode,
            )
            // Emitted before the process starts, so observers see the launch even if starting it
            // fails.
            _toolLaunch.emit(ToolLauncher.ToolLaunch(tool, processParams))

            // The returned process handle is discarded; callers only learn that the launch step
            // finished.
            processLauncher.launch(toolParams, processParams)
            Unit
        }
    }

    override fun launchChildTool(path: Path, arguments: List<String>, runAs: RunAsMode): Deferred<Unit> {
        return coroutineScope.async {
            processLauncher.launch(
                ToolParameters.of(path, arguments),
                ProcessParameters(asAdmin = runAs),
            )
            Unit
        }
    }
}
