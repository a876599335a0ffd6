package com.jetbrains.toolbox.manager.tool

import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstance

/**
 * Both members suspend, so callers must invoke them from a coroutine or another suspend function.
 */
interface ToolCleanupManager {
    /**
     * postInstallHook allows to run code after a tool was successfully installed
     */
    suspend fun postInstallHook(toolInstance: ToolInstance)

    /**
     * toBeDeleted returns true if the tool of the given channel state is eligible for deletion
     */

    suspend fun toBeDeleted(channelState: ChannelState): Boolean
}
