/*
 * Adapts state flows owned by the caller into an autocomplete text field. The label, suggestion
 * list, weight and validator are read straight from the flows passed in, while the typed text
 * lives in a new flow that this object owns, seeded from initialValue.
 */
package com.jetbrains.toolbox.api.ui.components

import com.jetbrains.toolbox.api.localization.LocalizableString
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal class AutocompleteTextFieldImmutable(
  labelState: StateFlow<LocalizableString>,
  initialValue: String,
  valuesState: StateFlow<List<AutocompleteTextField.AutocompleteItem>>,
  weightState: StateFlow<Float>,
  validatorState: StateFlow<((String) -> ValidationResult)?>
) : AutocompleteTextField() {
  override val labelState: StateFlow<LocalizableString> = labelState
  override val contentState = MutableStateFlow(initialValue)
  override val valuesState: StateFlow<List<AutocompleteItem>> = valuesState
  override val weightState: StateFlow<Float> = weightState
  override val validatorState: StateFlow<((String) -> ValidationResult)?> = validatorState
  @Deprecated(
    "This field is retained for backward compatibility. It is recommended to use the `contentState` field instead.",
    ReplaceWith("contentState")
  )
  /**
   * Same object as contentState, so a write through either name is seen by readers of both.
   */
  override val textState: MutableStateFlow<String> = contentState
}
