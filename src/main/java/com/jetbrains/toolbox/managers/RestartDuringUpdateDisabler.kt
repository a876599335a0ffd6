package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds off the app's own restart (after a self-update) while a tool's files are being written:
 * each channel in such a state blocks the restart until it leaves it.
 */
class RestartDuringUpdateDisabler(
    private val restartInhibitor: AppRestartInhibitor,
    toolManager: ToolManager,
    coroutineScope: CoroutineScope,
) {
    init {
        coroutineScope.launch {
            toolManager.model.collect { channels ->
                channels.forEach { (channelId, state) ->
                    val owner = AppRestartInhibitor.BlockOwner.UpdatingTool(channelId)
                    if (state.writesToolFiles()) restartInhibitor.preventRestart(owner) else restartInhibitor.enableRestart(owner)
                }
                restartInhibitor.restartBlockedBy.value.filterIsInstance<AppRestartInhibitor.BlockOwner.UpdatingTool>()
                    .filter { it.owner !in channels }
                    .forEach { restartInhibitor.enableRestart(it) }
            }
        }
    }

    private fun ChannelState.writesToolFiles() = this is ChannelState.Installing || this is ChannelState.Unpacking ||
        this is ChannelState.Patching || this is ChannelState.Configuring || this is ChannelState.Uninstalling
}
