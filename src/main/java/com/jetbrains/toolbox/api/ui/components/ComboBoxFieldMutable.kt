/*
 * Backs a combo box with mutable state flows seeded from the constructor arguments, so the label,
 * options, filter and selection can all be changed later.
 */
package com.jetbrains.toolbox.api.ui.components

import kotlinx.coroutines.flow.MutableStateFlow

class ComboBoxFieldMutable<T>(
    label: Label,
    selectedValue: T?,
    values: List<LabelledValue<T>>,
    filter: FilterOptions?
) : ComboBoxField<T>() {
    override val labelState: MutableStateFlow<Label> = MutableStateFlow(label)
    /**
     * Nullable, so a null selection can be stored and emitted.
     */
    override val selectedValueState: MutableStateFlow<T?> = MutableStateFlow(selectedValue)
    override val valuesState: MutableStateFlow<List<LabelledValue<T>>> = MutableStateFlow(values)
    override val filterState: MutableStateFlow<FilterOptions?> = MutableStateFlow(filter)
}
