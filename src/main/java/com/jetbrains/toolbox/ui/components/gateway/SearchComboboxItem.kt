package com.jetbrains.toolbox.ui.components.gateway

import com.jetbrains.toolbox.api.ui.components.RowGroup

/**
 * One entry of a SearchCombobox: the text shown and searched, the value chosen (compared by its
 * string form), and the rows of fields that describe it.
 */
data class SearchComboboxItem(
    val label: String,
    val value: String?,
    val content: List<RowGroup> = emptyList(),
)
