/*
 * Lets callers register shortcuts. Each one goes to the key event handler and into a shared list,
 * so the owner of that list can later find every shortcut this scope added.
 */
package org.jetbrains.crystal

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.nativeKeyCode

import org.jetbrains.crystal.input.Hotkey

class ShortcutSubscriptionScope internal constructor(
    private val keyEventHandler: KeyEventHandler,
    private val addedShortcuts: MutableList<Shortcut>
) {

    fun addShortcut(key: Key, onPreviewEvent: Boolean, action: () -> Unit) {
        addShortcut(
            Hotkey(key.nativeKeyCode),
            onPreviewEvent,
            action
        )
    }

    fun addShortcut(hotkey: Hotkey, onPreviewEvent: Boolean = false, action: () -> Unit) {
        val shortcut = Shortcut(
            hotkey,
            onPreviewEvent
        ) {
            // Unit actions are wrapped so that they always return true after running.
            action()
            true
        }
        keyEventHandler.addShortcut(shortcut)
        addedShortcuts.add(shortcut)
    }

}
