package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tools.model.ChannelState
import org.koin.core.component.KoinComponent

/**
 * Implements KoinComponent so its members can resolve dependencies through Koin.
 */
class TbeTestCommandExecutor() : KoinComponent {
    // Pairs a channel state with the id of its channel.
    private class ChannelStateWithId(val id: String, val state: ChannelState)
}
