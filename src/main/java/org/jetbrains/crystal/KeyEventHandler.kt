package org.jetbrains.crystal

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.input.key.KeyEvent

/**
 * Key events go first through handlePreviewKeyEvent, then handleKeyEvent. Returning true from
 * either consumes the event.
 */
interface KeyEventHandler {

    /**
     * Adds a new [Shortcut]
     *
     * @param shortcut the [Shortcut] to add.
     */
    fun addShortcut(shortcut: Shortcut)

    /**
     * Removes an existing [Shortcut]
     *
     * @param shortcut the [Shortcut] to remove.
     */
    fun removeShortcut(shortcut: Shortcut)

    /**
     * Adds a processor for the events that are not handled by this [KeyEventHandler].
     */
    fun addUnhandledEventsProcessor(processor: (KeyEvent) -> Boolean)
    /**
     * Kotlin lambdas compare by identity. Keep the instance passed to addUnhandledEventsProcessor,
     * since an identical new lambda is a different object.
     */
    fun removeUnhandledEventsProcessor(processor: (KeyEvent) -> Boolean)

    /**
     * Handles the given `event` in the preview phase.
     *
     * @param event the [KeyEvent] to handle.
     * @return true if the current event should be consumed.
     * @see [handleKeyEvent]
     */
    fun handlePreviewKeyEvent(event: KeyEvent): Boolean

    /**
     * Handles the given [KeyEvent].
     *
     * @return whether the provided event should be consumed.
     * @see [handlePreviewKeyEvent]
     */
    fun handleKeyEvent(event: KeyEvent): Boolean
}

/**
 * Reading this without a provider throws instead of silently using a default handler.
 */
val LocalKeyEventHandler = compositionLocalOf<KeyEventHandler> {
    error("No Key event Handler provided")
}
