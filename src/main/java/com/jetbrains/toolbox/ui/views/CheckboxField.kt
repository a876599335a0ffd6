/*
 * Binds two field models to crystal widgets: each collects the field's state as Compose state, so
 * any change there recomposes the widget, and user input is written straight back into that same
 * state. The checkbox stores the new checked flag, while the dropdown hands its collected state to
 * another DropdownField overload and stores the chosen value.
 */
@file:JvmName("GatewayUiPageKt")
@file:JvmMultifileClass

package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.api.ui.components.CheckboxField
import com.jetbrains.toolbox.api.ui.components.ComboBoxField
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Checkbox
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.geometry.unit

@Composable
internal fun CheckboxField(field: CheckboxField) {
    val label by field.textState.collectAsState()
    val checked by field.checkedState.collectAsState()
    // Localized on each recomposition, so a change of LocalI18n updates the text.
    val text = label.localize(LocalI18n.current)
    // The written value flows back through checkedState's collector above, so the box shows it on
    // the next recomposition.
    Checkbox(text, checked) { field.checkedState.value = it }
}

@Composable
internal fun <T> DropdownField(field: ComboBoxField<T>) {
    val label by field.labelState.collectAsState()
    val selectedValue by field.selectedValueState.collectAsState()
    val values by field.valuesState.collectAsState()
    val modifiers by field.modifiers.collectAsState()
    val filter by field.filterState.collectAsState()
    // Calls the overload that takes a label lambda, not this function, since the argument types
    // differ.
    DropdownField(
        // Renders the label text and hands back the label's icon
        {
            Label(label.text.localize(LocalI18n.current), Modifier.padding(vertical = 0.5.unit))
            label.icon
        },
        values,
        filter,
        modifiers,
        selectedValue,
    ) { field.selectedValueState.value = it }
}
