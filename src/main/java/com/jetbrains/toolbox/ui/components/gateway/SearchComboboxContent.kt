/*
 * Draws the open body of a searchable combobox: a row with a search icon and a text input, then a
 * scrollable list of items sized to fit above the window bottom. The shared MutableState objects
 * come from the caller, so typing and open/close changes made here are seen wherever the same
 * state objects are read. The item list is drawn by SearchComboboxItems from the prefiltered list
 * passed in, alongside the full list and the current value.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp

import com.jetbrains.toolbox.gateway.images.GatewayImageKeys
import com.jetbrains.toolbox.i18n.gettext.I18n

import kotlinx.coroutines.CoroutineScope

import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.ScrollableDropdownContent
import org.jetbrains.crystal.dropdownMenuInset
import org.jetbrains.crystal.dropdownMenuVerticalPadding
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.MenuStyle

/**
 * All state is held by the caller and handed in, so this class keeps no state of its own between
 * recompositions.
 */
internal class SearchComboboxContent (

    private val menuStyle: MenuStyle,
    private val searchLabel: String?,
    private val i18n: I18n,
    private val focusRequester: FocusRequester,
    private val filter: MutableState<TextFieldValue>,
    private val openState: MutableState<OpenState>,
    private val inputBottomToWindowBottomDp: MutableState<Dp>,
    private val filteredItems: List<SearchComboboxItem>,
    private val onChange: (String) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val items: List<SearchComboboxItem>,
    private val value: String,

) {

    @Composable
    operator fun invoke(column: ColumnScope) {
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 1.5.unit, vertical = 1.unit),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment =  Alignment.CenterVertically
        ) {

            Icon(GatewayImageKeys.search)

            Spacer(modifier = Modifier.width(1.unit))

            Input(
                value = filter.value,
                modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
                onValueChange = { filter.value = it },
                placeholder = searchLabel ?: i18n.tr("Type to filter")
            )

            // Keyed on openState.value, so the effect is cancelled and restarted each time the
            // open state changes.
            LaunchedEffect(openState.value) {
                focusWhenOpen(focusRequester,openState)
            }
        }

        // Space below the input minus the inset and padding on both sides. For example, 400.dp
        // with 8.dp inset and 4.dp padding gives 400 - 16 - 8 = 376.dp.
        val availableMenuHeight = inputBottomToWindowBottomDp.value - dropdownMenuInset*2 - dropdownMenuVerticalPadding*2
        ScrollableDropdownContent(
            maxHeight = availableMenuHeight,
            modifier = Modifier.padding(menuStyle.paddingValues)
        ) {
            SearchComboboxItems(filteredItems, i18n, onChange, coroutineScope, items, menuStyle, filter, openState, value)
        }
    }
}
