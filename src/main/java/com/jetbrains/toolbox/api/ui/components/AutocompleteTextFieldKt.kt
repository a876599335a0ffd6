package com.jetbrains.toolbox.api.ui.components

import com.jetbrains.toolbox.api.localization.LocalizableString
import kotlinx.coroutines.flow.StateFlow

/**
 * Create default implementation of [AutocompleteTextField].
 */
@Suppress("FunctionName")
fun AutocompleteTextField(
  label: LocalizableString,
  initialValue: String,
  values: List<AutocompleteTextField.AutocompleteItem>,
  weight: Float?,
  validator: ((String) -> ValidationResult)?,
): AutocompleteTextFieldMutable {
  // Each argument is wrapped in its own MutableStateFlow, so later changes go through the returned
  // object. A null weight stays null.
  return AutocompleteTextFieldMutable(label, initialValue, values, weight, validator)
}

/**
 * Create [AutocompleteTextField]
 */
@Suppress("FunctionName")
fun AutocompleteTextField(
  labelState: StateFlow<LocalizableString>,
  initialValue: String,
  valuesState: StateFlow<List<AutocompleteTextField.AutocompleteItem>>,
  weightState: StateFlow<Float>,
  validatorState: StateFlow<((String) -> ValidationResult)?>
): AutocompleteTextField {
  // The given flows are used directly, so values the caller emits into them show up in the field.
  return AutocompleteTextFieldImmutable(labelState, initialValue, valuesState, weightState, validatorState)
}
