/*
 * Holds a searchable dropdown's state as MutableStateFlows, each seeded from a constructor
 * argument, so each part can be watched or changed on its own; entries are Value objects that pair
 * a label and a payload with rows of fields.
 */
package com.jetbrains.toolbox.api.ui.components

import com.jetbrains.toolbox.api.localization.LocalizableString
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * A searchable dropdown whose entries show rows of fields.
 */
class RichComboBoxFieldV2<T>(
  name: LocalizableString,
  applyButtonText: LocalizableString?,
  predefinedValues: List<Value<T>>,
  filterTextFieldPlaceholder: LocalizableString
) : BaseUiField() {
  val labelState: MutableStateFlow<LocalizableString> = MutableStateFlow(name)
  val applyButtonTextState: MutableStateFlow<LocalizableString?> = MutableStateFlow(applyButtonText)
  /**
   * Starts as null, so nothing is selected even when entries exist.
   */
  val selectedValueState: MutableStateFlow<T?> = MutableStateFlow(null)
  val valuesState: MutableStateFlow<List<Value<T>>> = MutableStateFlow(predefinedValues)
  val searchLabelState: MutableStateFlow<LocalizableString> = MutableStateFlow(filterTextFieldPlaceholder)

  /**
   * The value has type T, the same type that selectedValueState holds.
   */
  class Value<T>(val label: LocalizableString, val value: T, val content: List<RowGroup>)
}
