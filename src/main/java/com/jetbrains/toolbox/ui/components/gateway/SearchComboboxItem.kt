package com.jetbrains.toolbox.ui.components.gateway

/**
 * One entry of a SearchCombobox: the text shown and searched, the value chosen (compared by its
 * string form), and extra label/value pairs that describe it.
 */
data class SearchComboboxItem(
    val label: String,
    val value: String?,
    val content: List<Pair<String, String>> = emptyList(),
)
