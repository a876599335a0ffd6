/*
 * Backs the trigger with a buffered shared flow, so that emitting never suspends the caller.
 */
package com.jetbrains.toolbox.project

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class ProjectRefreshTriggerImpl : ProjectRefreshTrigger {
    /**
     * There is no replay and there are three extra slots, so a fourth pending event evicts the
     * oldest one. When nobody is subscribed, events are simply dropped.
     */
    private val _events = MutableSharedFlow<ProjectRefreshTrigger.Event>(extraBufferCapacity = 3, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    override val events: SharedFlow<ProjectRefreshTrigger.Event> = _events.asSharedFlow()
    override fun emit(event: ProjectRefreshTrigger.Event) {
        // Under DROP_OLDEST, tryEmit always succeeds, so its result needs no check.
        _events.tryEmit(event)
    }
}
