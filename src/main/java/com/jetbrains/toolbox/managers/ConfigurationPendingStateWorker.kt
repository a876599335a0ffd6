/*
 * Handles the ConfigurationPending channel state by asking the state's own terminator to stop the
 * tool instance derived from the state, then completing the channel.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.toToolInstance
import kotlin.reflect.KClass

/**
 * Terminates the tool and fails if the termination did not succeed
 */
class ConfigurationPendingStateWorker : ChannelStateWorker<ChannelState.ConfigurationPending> {
    override val state: KClass<ChannelState.ConfigurationPending>
        get() = ChannelState.ConfigurationPending::class

    override suspend fun handle(state: ChannelState.ConfigurationPending): ChannelEvent {
        val terminator = state.terminator
        val instance = state.toToolInstance()
        val terminated = terminator.terminate(instance)
        // A false result from terminate ends the state with Failed, so the channel and tool are
        // not reported as completed.
        if (!terminated) {
            return ChannelEvent.Failed()
        }
        return ChannelEvent.Completed(state.channel, state.tool)
    }
}
