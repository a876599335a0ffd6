/*
 * Binds a hotkey to a Boolean-returning action and a preview-event flag, and prints as its hotkey.
 */
package org.jetbrains.crystal

import org.jetbrains.crystal.input.Hotkey

class Shortcut(
    val hotkey: Hotkey,
    val isOnPreviewEvent: Boolean,
    val action: () -> Boolean
) {
    override fun toString(): String {
        return hotkey.toString()
    }
}
