/*
 * Publishes refresh events, whose only kind is SCAN, to shared-flow subscribers.
 */
package com.jetbrains.toolbox.project

import kotlinx.coroutines.flow.SharedFlow

interface ProjectRefreshTrigger {
    val events: SharedFlow<Event>

    fun emit(event: Event)

    enum class Event {
        SCAN
    }
}
