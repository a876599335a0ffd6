package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.api.ui.components.RichComboBoxField
import com.jetbrains.toolbox.api.ui.components.RichComboBoxFieldV2
import com.jetbrains.toolbox.api.ui.components.TextField
import com.jetbrains.toolbox.api.ui.components.validate
import com.jetbrains.toolbox.ui.navigation.Navigator

/**
 * Closing a page means navigating back.
 */
internal fun Navigator.closePage() {
  back()
}

// Keeps the editor state and the field content in sync; validates on each edit once enabled.
private fun TextField.onVerifiedTextChanged(
  newValue: TextFieldValue,
  textFieldValue: MutableState<TextFieldValue>,
  validateOnEdit: MutableState<Boolean>,
) {
  textFieldValue.value = newValue
  // The content holds only the plain text; cursor and selection stay in textFieldValue.
  contentState.value = newValue.text
  // Only when validation on edit is on, and after both states are updated; a TextField is a
  // ValidatableField<String>, so the extension applies to it as it is.
  if (validateOnEdit.value) {
    validate()
  }
}

// Selects the value whose string form matches the chosen item; throws if none matches.
private fun <T : Any> RichComboBoxField<T>.selectByText(values: List<RichComboBoxField.Value<T>>, text: String) {
  // Items are matched by their string form, so if several render alike, the first in the list is
  // chosen.
  selectedValueState.value = values.first { it.value.toString() == text }.value
}

// Selects the value whose string form matches the chosen item; throws if none matches.
private fun <T> RichComboBoxFieldV2<T>.selectByText(values: List<RichComboBoxFieldV2.Value<T>>, text: String) {
  selectedValueState.value = values.first { it.value.toString() == text }.value
}
