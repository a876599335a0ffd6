/*
 * Draws a text input with a suggestion menu under it. Each recomposition keeps the Value items
 * that match the text, plus all Actions and Dividers, and drops standalone Group entries. The menu
 * is open while the input is marked focused and there are suggestions. Group headers are drawn
 * from the values' own group field whenever it changes. Picking a value or an action writes or
 * runs it and closes the menu.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenu
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.window.PopupProperties
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit

/**
 * A text field that suggests values as it is typed in: the values matching the text, under their
 * group headers (with the group's action), each removable when it can be; and actions that always
 * show. Choosing a value puts it in the field.
 */
@Composable
fun Combobox(
    value: TextFieldValue,
    valuesState: List<ComboboxItem>,
    modifier: Modifier = Modifier,
    label: String? = null,
    isError: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    onValueChanged: (TextFieldValue) -> Unit,
) {
    // Decides whether the menu shows; focus changes and text edits set it, and a dismiss or a pick
    // clears it.
    var focused by remember { mutableStateOf(false) }
    // Group items are dropped here because headers come from each value's group; a group with no
    // matching value shows no header.
    val suggestions = valuesState.filter { it !is ComboboxItem.Value || it.matches(value.text) }
        .filter { it !is ComboboxItem.Group }
    Box(modifier) {
        // An edit that changes the text reopens the menu, even after a dismiss, while a move of
        // only the cursor or selection does not.
        Input(
            value = value,
            onValueChange = { if (it.text != value.text) focused = true; onValueChanged(it) },
            modifier = Modifier.fillMaxWidth().onFocusChanged { focused = it.isFocused },
            label = label,
            isError = isError,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
        )
        // The popup is not focusable, so typing keeps going to the input while the menu is shown.
        DropdownMenu(
            expanded = focused && suggestions.isNotEmpty(),
            onDismissRequest = { focused = false },
            properties = PopupProperties(focusable = false),
        ) {
            // A header is drawn only when a value's group differs from the last group seen. If one
            // group's values are not adjacent, such as A1, B1, A2, then header A is drawn twice.
            var lastGroup: ComboboxItem.Group? = null
            for (item in suggestions) {
                when (item) {
                    is ComboboxItem.Value -> {
                        if (item.group != null && item.group != lastGroup) {
                            lastGroup = item.group
                            Row(Modifier.padding(horizontal = 1.unit), verticalAlignment = Alignment.CenterVertically) {
                                SecondaryText(item.group.text, Modifier.weight(1f))
                                item.group.action?.let { action -> Link(action.text, onClick = { action.run() }) }
                            }
                        }
                        Row(
                            Modifier.fillMaxWidth().clickable {
                                // The chosen text replaces the field with the cursor at its end,
                                // so "host" gives the range 4..4.
                                onValueChanged(TextFieldValue(item.text, TextRange(item.text.length)))
                                focused = false
                            }.padding(horizontal = 1.unit, vertical = 0.5.unit),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(item.text, Modifier.weight(1f))
                            // Removable values carry a × link that calls their onDelete.
                            item.onDelete?.let { onDelete -> Link("×", onClick = onDelete) }
                        }
                    }
                    is ComboboxItem.Action -> Column(
                        Modifier.fillMaxWidth().clickable {
                            item.onClick()
                            focused = false
                        }.padding(horizontal = 1.unit, vertical = 0.5.unit)
                    ) { Text(item.text) }
                    is ComboboxItem.Group -> Unit
                    is ComboboxItem.Divider -> Divider()
                }
            }
        }
    }
}
