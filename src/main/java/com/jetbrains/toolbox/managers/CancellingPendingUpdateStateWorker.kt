/*
 * Handles the CancellingPendingUpdate channel state by recursively deleting the state's directory
 * through the injected okio FileSystem, then reporting the channel and tool as completed.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import okio.FileSystem
import org.tinylog.kotlin.Logger
import kotlin.reflect.KClass

/**
 * Cancels the pending update and deletes related files
 */
class CancellingPendingUpdateStateWorker(private val fileSystem: FileSystem) :
    ChannelStateWorker<ChannelState.CancellingPendingUpdate> {
    override val state: KClass<ChannelState.CancellingPendingUpdate>
        get() = ChannelState.CancellingPendingUpdate::class

    override suspend fun handle(state: ChannelState.CancellingPendingUpdate): ChannelEvent {
        try {
            fileSystem.deleteRecursively(state.directory)
        } catch (e: Exception) {
            // A failed deletion is only logged, so the state still ends with Completed rather than
            // Failed.
            Logger.error(e, "Cannot remove ${state.directory}")
        }
        return ChannelEvent.Completed(state.channel, state.tool)
    }
}
