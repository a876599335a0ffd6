/*
 * Describes a combo box as flows for its label, selected value, selectable values and optional
 * filter settings. Two factories choose the implementation: plain values give the mutable variant,
 * and flows give one that reads the caller's flows.
 */
package com.jetbrains.toolbox.api.ui.components

import com.jetbrains.toolbox.api.core.ui.icons.SvgIcon
import com.jetbrains.toolbox.api.localization.LocalizableString
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

sealed class ComboBoxField<T> : BaseUiField() {
  abstract val labelState: StateFlow<Label>
  /**
   * Nullable, so a box can start with nothing selected or return to that state.
   */
  abstract val selectedValueState: MutableStateFlow<T?>
  abstract val valuesState: StateFlow<List<LabelledValue<T>>>
  abstract val filterState: StateFlow<FilterOptions?>

  class Label(val text: LocalizableString, val icon: SvgIcon? = null)
  class FilterOptions(val placeholder: String)
  /**
   * Each choice pairs display text with its value; content is an extra list of string pairs that
   * is empty unless one is given.
   */
  class LabelledValue<T>(val label: LocalizableString, val value: T, val content: List<Pair<String, String>> = emptyList())
}

fun <T> ComboBoxField(
    label: ComboBoxField.Label,
    selectedValue: T?,
    values: List<ComboBoxField.LabelledValue<T>>,
    filter: ComboBoxField.FilterOptions? = null
): ComboBoxFieldMutable<T> = ComboBoxFieldMutable(label, selectedValue, values, filter)

fun <T> ComboBoxField(
    labelState: StateFlow<ComboBoxField.Label>,
    selectedValueState: MutableStateFlow<T>,
    valuesState: StateFlow<List<ComboBoxField.LabelledValue<T>>>,
    filterState: StateFlow<ComboBoxField.FilterOptions?>
): ComboBoxField<T> = ComboBoxFieldImmutable(labelState, selectedValueState, valuesState, filterState)
