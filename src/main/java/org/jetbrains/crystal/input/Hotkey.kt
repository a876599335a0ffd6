/*
 * Describes a key combination as AWT virtual key codes, with one main key plus modifiers, and
 * checks Compose key events against it. Matching, equality and hashing all treat the modifiers as
 * unordered. Aliases take part in none of them and are only exposed to callers. The companion's
 * stringify builds the display text, which toString also uses.
 */
package org.jetbrains.crystal.input

import androidx.compose.ui.input.key.KeyEvent as ComposeKeyEvent
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import java.awt.event.KeyEvent
import org.jetbrains.skiko.hostOs

/**
 * Represents a combination of modifiers and some main key pressed with them.
 */
class Hotkey(
    private val modifiers: List<Int>,
    private val key: Int,
    val aliases: List<Hotkey> = emptyList()
) {
    constructor(key: Int) : this(emptyList(), key)
    constructor(modifier: Int, key: Int, aliases: List<Hotkey> = emptyList()) : this(listOf(modifier), key, aliases)

    override fun toString(): String {
        return stringify(modifiers, key)
    }

    fun matches(key: ComposeKeyEvent): Boolean {
        // The main key is checked first, against the event's native key code, so modifier state is
        // only gathered for events whose main key matches.
        if (this.key != key.key.nativeKeyCode) {
            return false
        }

        val pressedMods = mutableListOf<Int>()
        if (key.isAltPressed) pressedMods += KeyEvent.VK_ALT
        if (key.isCtrlPressed) pressedMods += KeyEvent.VK_CONTROL
        if (key.isShiftPressed) pressedMods += KeyEvent.VK_SHIFT
        if (key.isMetaPressed) pressedMods += KeyEvent.VK_META

        // Checking containment both ways makes the match exact and order-free. For example, a
        // Ctrl+S hotkey does not match Ctrl+Shift+S because Shift is extra.
        return pressedMods.containsAll(modifiers) && modifiers.containsAll(pressedMods)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Hotkey

        // Modifiers must have the same count and the same members in any order; only then is the
        // main key compared.
        if (modifiers.size == other.modifiers.size && modifiers.containsAll(other.modifiers)) {
            if (key != other.key) return false
        } else {
            return false
        }


        return true
    }

    override fun hashCode(): Int {
        // Order-independent, matching equals()
        var result = modifiers.toSet().hashCode()
        result = 31 * result + key.hashCode()
        return result
    }

    companion object {
        fun stringify(modifiers: List<Int> = emptyList(), key: Int): String {
            // A bare Space gets a fixed label. Otherwise each modifier's AWT key text comes first,
            // followed by the main key's text.
            if (modifiers.isEmpty() && key == KeyEvent.VK_SPACE) {
                return "Space"
            }
            val buffer = arrayListOf<String>()
            buffer.addAll(modifiers.map { KeyEvent.getKeyText(it) })
            buffer.add(KeyEvent.getKeyText(key))
            // On macOS the parts are joined with no separator; elsewhere they are joined with plus
            // signs, as in Ctrl+S.
            return buffer.joinToString(if (hostOs.isMacOS) "" else "+")
        }
    }
}
