package com.jetbrains.toolbox.api.ui.components

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Seeds a new field from plain values; the returned holder owns its flows, and the selection may
 * start null.
 */
fun <T> ComboBoxField(
    label: ComboBoxField.Label,
    selectedValue: T?,
    values: List<ComboBoxField.LabelledValue<T>>,
    filter: ComboBoxField.FilterOptions? = null
): ComboBoxFieldMutable<T> = ComboBoxFieldMutable(label, selectedValue, values, filter)

/**
 * The caller's flows back this field, so the caller keeps control over updates to label, values
 * and filter.
 */
fun <T> ComboBoxField(
    labelState: StateFlow<ComboBoxField.Label>,
    selectedValueState: MutableStateFlow<T>,
    valuesState: StateFlow<List<ComboBoxField.LabelledValue<T>>>,
    filterState: StateFlow<ComboBoxField.FilterOptions?>
): ComboBoxField<T> = ComboBoxFieldImmutable(labelState, selectedValueState, valuesState, filterState)
