/*
 * Exposes combo box flows owned by the caller under the base class's types, without copying them.
 */
package com.jetbrains.toolbox.api.ui.components

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal class ComboBoxFieldImmutable<T>(
  labelState: StateFlow<ComboBoxField.Label>,
  selectedValueState: MutableStateFlow<T>,
  valuesState: StateFlow<List<ComboBoxField.LabelledValue<out T>>>,
  filterState: StateFlow<ComboBoxField.FilterOptions?>
) : ComboBoxField<T>() {
  override val labelState: StateFlow<ComboBoxField.Label> = labelState
  /**
   * Only the static type widens to allow null. The cast is unchecked because generics are erased,
   * and both names refer to the same flow.
   */
  @Suppress("UNCHECKED_CAST")
  override val selectedValueState: MutableStateFlow<T?> = selectedValueState as MutableStateFlow<T?>
  /**
   * In the same way, the out-projected list flow is reused as it is and seen as invariant.
   */
  @Suppress("UNCHECKED_CAST")
  override val valuesState: StateFlow<List<ComboBoxField.LabelledValue<T>>> =
    valuesState as StateFlow<List<ComboBoxField.LabelledValue<T>>>
  override val filterState: StateFlow<ComboBoxField.FilterOptions?> = filterState
}
