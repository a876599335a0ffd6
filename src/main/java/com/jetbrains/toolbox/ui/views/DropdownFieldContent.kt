/*
 * Draws a full-width search row for a combo box: a search icon, a small gap, then a text input
 * used as a filter. The caller owns both the filter state and the focus requester. Each keystroke
 * is written straight back into that state, so any reader sees the current text. The same
 * requester is attached to the input and then used to focus it.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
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

import com.jetbrains.toolbox.api.ui.components.ComboBoxField
import com.jetbrains.toolbox.gateway.images.GatewayImageKeys

import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.geometry.getUnit

@Composable
internal fun DropdownFieldContent(
    filterOptions: ComboBoxField.FilterOptions,
    focusRequester: FocusRequester,
    filter: MutableState<TextFieldValue>,
) {
    // Padding is getUnit(1) vertically and getUnit(1.5) horizontally, with children packed from
    // the start and centred vertically.
    Row(
        modifier = Modifier.fillMaxWidth()
            .padding(vertical = getUnit(1), horizontal = getUnit(1.5)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(key = GatewayImageKeys.search)
        Spacer(Modifier.width(getUnit(1)))
        // Here fillMaxWidth takes the width left after the icon and spacer. The focus effect below
        // works through this attached requester.
        Input(
            value = filter.value,
            modifier = Modifier.fillMaxWidth()
                .focusRequester(focusRequester),
            onValueChange = { filter.value = it },
            placeholder = filterOptions.placeholder,
        )
        // Focus the filter input once it is shown
        LaunchedEffect(Unit) { focusRequester.requestFocus() }
    }
}
