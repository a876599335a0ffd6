/*
 * Implements UIGlobalState with a state flow that starts at Normal and a shared flow of events
 * that has no replay.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class UIGlobalStateManager : UIGlobalState {

    private val _state = MutableStateFlow<UIModalState>(UIModalState.Normal)
    override val state: StateFlow<UIModalState> = _state.asStateFlow()

    /**
     * With no replay, events emitted while no one collects are lost. The four extra slots with
     * DROP_OLDEST mean emit never suspends, and a fifth unread event discards the oldest one for a
     * slow collector.
     */
    private val _events = MutableSharedFlow<UIEvent>(extraBufferCapacity = 4, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    override val events: SharedFlow<UIEvent> = _events.asSharedFlow()

    /**
     * update retries the function when the state changes concurrently, so the function may run
     * more than once.
     */
    override fun updateState(function: (UIModalState) -> UIModalState) {
        _state.update { function(it) }
    }

    override suspend fun processEvent(event: UIEvent) {
        _events.emit(event)
    }
}
