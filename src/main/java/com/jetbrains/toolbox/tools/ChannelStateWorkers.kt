/*
 * Routes a channel state to the single worker registered for its exact runtime class; a state with
 * no worker yields null.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.State
import kotlin.reflect.KClass

class ChannelStateWorkers(channelStateWorkers: List<ChannelStateWorker<out State>>) {
    @Suppress("UNCHECKED_CAST")
    private val _channelStateWorkers = (channelStateWorkers.associateBy { it.state } as Map<KClass<State>, ChannelStateWorker<State>>).apply {
        channelStateWorkers.forEach {
            check(it in values) { "Single state worker is allowed for a state " +
                    "${it.state}: ${it::class.simpleName} conflicts with ${this[it.state]}" }
        }
    }

    suspend fun work(state: State): ChannelEvent? = _channelStateWorkers[state::class]?.handle(state)
}
