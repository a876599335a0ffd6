package com.jetbrains.toolbox.common.io

import kotlinx.coroutines.flow.SharedFlow
import okio.Path

/**
 * Events from every watched path arrive on one shared flow, and subscribers tell them apart by
 * Event.file.
 */
interface FileSystemWatcher {
    data class Event(
        val type: EventType,
        val file: Path
    )

    enum class EventType {
        CREATE,
        DELETE,
        CHANGE,
        DIRTY
    }

    /**
     * Subscribe to events for [paths]
     */
    fun watch(vararg paths: Path)

    /**
     * Unsubscribe for events for [paths]
     */
    fun stopWatching(vararg paths: Path)

    /**
     * Flow for getting events for different files
     */
    val events: SharedFlow<Event>
}
