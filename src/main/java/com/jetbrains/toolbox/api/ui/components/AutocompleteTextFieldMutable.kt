/*
 * Holds every autocomplete field property in its own flow, each seeded from a plain constructor
 * value. The owner can then change the label, suggestions, weight or validator later by setting
 * that flow's value.
 */
package com.jetbrains.toolbox.api.ui.components

import com.jetbrains.toolbox.api.localization.LocalizableString
import kotlinx.coroutines.flow.MutableStateFlow

class AutocompleteTextFieldMutable(
  label: LocalizableString,
  initialValue: String,
  values: List<AutocompleteTextField.AutocompleteItem>,
  weight: Float?,
  validator: ((String) -> ValidationResult)?
) : AutocompleteTextField() {
  override val labelState: MutableStateFlow<LocalizableString> = MutableStateFlow(label)
  override val contentState: MutableStateFlow<String> = MutableStateFlow(initialValue)
  override val valuesState: MutableStateFlow<List<AutocompleteItem>> = MutableStateFlow(values)
  /**
   * Nullable here, so a null weight can be passed in or set later.
   */
  override val weightState: MutableStateFlow<Float?> = MutableStateFlow(weight)
  override val validatorState: MutableStateFlow<((String) -> ValidationResult)?> = MutableStateFlow(validator)
  @Deprecated(
    "This field is retained for backward compatibility. It is recommended to use the `contentState` field instead.",
    ReplaceWith("contentState")
  )
  override val textState: MutableStateFlow<String> = contentState
}
