/*
 * Wraps Dropdown as a menu where each entry performs an action instead of holding a selected
 * value. Every parameter except onValueChange is passed through unchanged. When an entry is
 * chosen, only a MenuItem's onClick runs; other DropdownItem types, and a MenuItem with no
 * onClick, do nothing.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.Indication
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.geometry.unit

/**
 * The default expandedState starts closed and is remembered across recompositions. Passing your
 * own state lets the caller open or close the menu and watch its state.
 */
@Composable
fun Menu(
    items: List<DropdownItem>,
    modifier: Modifier = Modifier,
    dropdownModifier: Modifier = Modifier,
    maxHeight: Dp = Dp.Unspecified,
    onOpen: () -> Unit = {},
    onClose: () -> Unit = {},
    enabled: Boolean = true,
    expandedState: MutableState<Boolean> = remember { mutableStateOf(false) },
    anchorIndication: Indication = rememberDefaultIndication(1.unit),
    anchor: @Composable () -> Unit
) = Dropdown(
    items = items,
    modifier = modifier,
    dropdownModifier = dropdownModifier,
    maxHeight = maxHeight,
    onOpen = onOpen,
    onClose = onClose,
    // Selecting an item runs that item's own click handler.
    onValueChange = remember { { item: DropdownItem -> (item as? MenuItem)?.onClick?.invoke() } },
    enabled = enabled,
    expandedState = expandedState,
    anchorIndication = anchorIndication,
    anchor = anchor
)
