/*
 * Routes key-down events first to preview-phase shortcuts, then to on-phase shortcuts and finally
 * to fallback processors, stopping at the first one that reports the event handled. Shortcuts are
 * tried newest first and processors in the order they were added. Key-up and other event types are
 * never handled and return false.
 */
package org.jetbrains.crystal

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

class KeyEventHandlerImpl : KeyEventHandler {
    private val shortcuts: MutableList<Shortcut> = mutableListOf()
    private val unhandledEventsProcessors: MutableList<(KeyEvent) -> Boolean> = mutableListOf()

    override fun addShortcut(shortcut: Shortcut) {
        // Inserting at index 0 means the most recently added shortcut is tried first when several
        // match the same hotkey.
        shortcuts.add(0, shortcut)
    }

    override fun removeShortcut(shortcut: Shortcut) {
        // MutableList.remove drops only the first equal element, so a shortcut added twice needs
        // two removals.
        shortcuts.remove(shortcut)
    }

    override fun addUnhandledEventsProcessor(processor: (KeyEvent) -> Boolean) {
        unhandledEventsProcessors.add(processor)
    }

    override fun removeUnhandledEventsProcessor(processor: (KeyEvent) -> Boolean) {
        unhandledEventsProcessors.remove(processor)
    }

    override fun handlePreviewKeyEvent(event: KeyEvent): Boolean {

        if (event.type != KeyEventType.KeyDown) return false

        /**
         * Iterate shortcuts for handling event on 'preview' phase
         */
        return iterateShortcuts { it.hotkey.matches(event) && it.isOnPreviewEvent }
    }

    override fun handleKeyEvent(event: KeyEvent): Boolean {

        if (event.type != KeyEventType.KeyDown) return false

        /**
         * Iterate shortcuts for handling event on 'on' phase
         */
        val handled = iterateShortcuts { it.hotkey.matches(event) && !it.isOnPreviewEvent }
        if (handled) return true

        // Processors only see key-down events that no on-phase shortcut consumed, and the first
        // one returning true ends the chain.
        for (processor in unhandledEventsProcessors) {
            val processed = processor.invoke(event)
            if (processed) return true
        }
        return false
    }

    private fun iterateShortcuts(predicate: (Shortcut) -> Boolean): Boolean {
        // Filtering builds a separate list before any action runs, so an action that adds or
        // removes shortcuts does not change this pass.
        val shortcuts = shortcuts.filter(predicate)
        if (shortcuts.isEmpty()) return false

        for (shortcut in shortcuts) {
            // An action can return false to decline, which lets the next matching shortcut try.
            val triggered = shortcut.action.invoke()
            if (triggered) return true
        }
        return false
    }
}
