/*
 * Shows a RichComboBoxFieldV2 as a searchable combobox. The label, selected value, items and
 * search label are collected from the field's state flows, so the view recomposes when any of them
 * changes. A pick is written back into the field's selected value state.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.api.ui.components.RichComboBoxFieldV2
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.gateway.SearchCombobox
import com.jetbrains.toolbox.ui.components.gateway.SearchComboboxItem

@Composable
internal fun <T> RichDropdownFieldV2(field: RichComboBoxFieldV2<T>) {
    val i18n = LocalI18n.current
    val label by field.labelState.collectAsState()
    val selectedValue by field.selectedValueState.collectAsState()
    val values by field.valuesState.collectAsState()
    val searchLabel by field.searchLabelState.collectAsState()

    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth()) {
            // The callback stores the first item whose string form equals the chosen text, or null
            // if none matches.
            SearchCombobox(
                label.localize(i18n),
                selectedValue?.toString() ?: "",
                values.map {
                    // The item key is the value's toString(), and a null value gives a null key.
                    SearchComboboxItem(it.label.localize(i18n), it.value?.toString(), it.content)
                },
                searchLabel.localize(i18n),
                { text ->
                    // Items are keyed by the string form of their value
                    field.selectedValueState.value = values.firstOrNull { it.value?.toString() == text }?.value
                },
            )
        }
    }

}
