/*
 * Records a keyboard shortcut in a read-only field. A preview key handler turns each key-down into
 * a list of modifiers plus a key name, and reports the joined string through onValueChanged. The
 * Clear link reports an empty string instead. keyName returns the printed form of the pressed key,
 * and null for a bare modifier, so pressing only Ctrl records nothing.
 */
package com.jetbrains.toolbox.ui.components.form

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.geometry.unit

/**
 * A field that records a key combination: with the field focused, the next key pressed together
 * with at least one modifier becomes the hotkey, written as "Ctrl+Shift+T". Clear empties it, which
 * turns the hotkey off.
 */
@Composable
fun HotkeyInput(
    value: String,
    onValueChanged: (String) -> Unit,
    labelText: String,
    modifier: Modifier = Modifier,
) {
    Field(modifier = modifier, label = { Text(labelText) }) {
        Row(horizontalArrangement = Arrangement.spacedBy(1.unit), verticalAlignment = Alignment.CenterVertically) {
            // onValueChange is a no-op and the field is read-only, so the text never comes from
            // typing; it changes only through the key handler or Clear.
            Input(
                value = TextFieldValue(value),
                onValueChange = {},
                readOnly = true,
                placeholder = LocalI18n.current.tr("Press a key combination"),
                modifier = Modifier.width(20.unit).onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Modifiers are always listed in the order Ctrl, Alt, Shift, Meta, whatever
                    // order they were pressed in, so Shift then Ctrl then T is written as
                    // Ctrl+Shift+T.
                    val modifiers = buildList {
                        if (event.isCtrlPressed) add("Ctrl")
                        if (event.isAltPressed) add("Alt")
                        if (event.isShiftPressed) add("Shift")
                        if (event.isMetaPressed) add("Meta")
                    }
                    val keyName = keyName(event.key, event.utf16CodePoint)
                    // A key with no modifier held, such as T alone, is consumed but records
                    // nothing.
                    if (modifiers.isNotEmpty() && keyName != null) {
                        onValueChanged((modifiers + keyName).joinToString("+"))
                    }
                    // Every key-down is consumed, even when nothing is recorded, so keys such as
                    // Tab are not passed on; key-up events pass through.
                    true
                },
            )
            if (value.isNotEmpty()) Link(LocalI18n.current.tr("Clear"), onClick = { onValueChanged("") })
        }
    }
}

/**
 * The printable name of a non-modifier key, or null for a modifier alone.
 */
private fun keyName(key: Key, codePoint: Int): String? = when (key) {
    // Bare modifier keys give null. For other keys, a code point above space is uppercased, so 't'
    // gives "T". A code point at or below space falls back to the AWT text for the native key
    // code.
    Key.CtrlLeft, Key.CtrlRight, Key.AltLeft, Key.AltRight, Key.ShiftLeft, Key.ShiftRight,
    Key.MetaLeft, Key.MetaRight -> null
    Key.Spacebar -> "Space"
    Key.Enter -> "Enter"
    Key.Tab -> "Tab"
    else -> codePoint.takeIf { it > ' '.code }?.let { String(Character.toChars(it)).uppercase() }
        ?: java.awt.event.KeyEvent.getKeyText(key.nativeKeyCode)
}
