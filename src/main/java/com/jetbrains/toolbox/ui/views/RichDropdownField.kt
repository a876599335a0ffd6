/*
 * Shows a field as a full-width column holding one row with a search combobox. Each of the field's
 * four state flows is collected as Compose state, so a change to any of them recomposes the view.
 * Picking an item writes the matching value back into the field's selected value state.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.api.ui.components.RichComboBoxField
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.components.gateway.SearchCombobox
import com.jetbrains.toolbox.ui.components.gateway.SearchComboboxItem
import com.jetbrains.toolbox.ui.LocalI18n

// Searchable dropdown bound to the label, selection, values and search label states of a RichComboBoxField.
@Deprecated(
    message = "Use RichDropdownFieldV2",
    level = DeprecationLevel.WARNING
)
@Composable
internal fun <T : Any> RichDropdownField(field: RichComboBoxField<T>) {
    val i18n = LocalI18n.current
    // collectAsState subscribes to each flow, and any new emission redraws this composable with
    // the latest value.
    val labelDelegate = field.labelState.collectAsState()
    val selectedValueDelegate = field.selectedValueState.collectAsState()
    val valuesDelegate = field.valuesState.collectAsState()
    val searchLabelDelegate = field.searchLabelState.collectAsState()

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            val selectedValue = selectedValueDelegate.value
            // A null selection shows as an empty string.
            val selection = selectedValue?.toString() ?: ""
            val label = labelDelegate.value.localize(i18n)
            val hint = searchLabelDelegate.value
            // Each item's value is passed as its toString form, for example 42 becomes "42", which
            // is the string the callback below compares against.
            val items = valuesDelegate.value.map { item ->
                SearchComboboxItem(
                    item.label.localize(i18n),
                    item.value?.toString(),
                    item.content,
                )
            }
            // The remembered lambda reads valuesDelegate.value only when it runs, so it matches
            // against the current list rather than the list from the first composition.
            val onSearchChange = remember(field, valuesDelegate) {
                { input: String ->
                    // Selects the value whose string form matches the chosen item
                    val picked = valuesDelegate.value.firstOrNull { it.value?.toString() == input }
                    // When nothing matches, the selection stays unchanged; when two values share a
                    // string form, the first one wins.
                    if (picked != null) {
                        field.selectedValueState.value = picked.value
                    }
                }
            }

            SearchCombobox(label, selection, items, hint, onSearchChange)
        }
    }
}
