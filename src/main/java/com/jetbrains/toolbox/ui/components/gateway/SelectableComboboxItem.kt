package com.jetbrains.toolbox.ui.components.gateway

/**
 * A combobox entry that can be chosen (a value or an action), as opposed to a group header.
 */
sealed interface SelectableComboboxItem
