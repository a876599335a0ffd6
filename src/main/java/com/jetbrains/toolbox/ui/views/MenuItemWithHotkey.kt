/*
 * Builds a menu entry as a row where the main content takes the free width and the hotkey label
 * sits after it, both sharing a baseline; the string overload wraps its text and delegates to the
 * content overload.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.input.Hotkey
import org.jetbrains.crystal.layout.HorizontalZebra

// Menu item that shows its content with the hotkey as secondary text beside it,
// both aligned by baseline.
@Composable
fun MenuItemWithHotkey(hotkey: Hotkey, modifier: Modifier = Modifier, content: @Composable() () -> Unit) {
    HorizontalZebra(2.unit, modifier) {
        // weight(1f) gives this row all the width the hotkey label leaves, which pushes the label
        // to the end.
        Row(
          modifier = Modifier.alignByBaseline().weight(1f),
          verticalAlignment = Alignment.Top,
          horizontalArrangement = Arrangement.Start,
        ) { content() }
        // The label is whatever Hotkey.toString() returns.
        SecondaryText(hotkey.toString(), Modifier.alignByBaseline())
    }
}

@Composable
fun MenuItemWithHotkey(text: String, hotkey: Hotkey, modifier: Modifier = Modifier) {
    MenuItemWithHotkey(hotkey, modifier) {
        Text(text)
    }
}
