package com.jetbrains.toolbox.api.ui.components

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * A text input that offers values to pick while typing.
 */
sealed class AutocompleteTextField : BaseUiField(), ValidatableField<String> {
  abstract val labelState: StateFlow<LocalizableString>
  abstract val valuesState: StateFlow<List<AutocompleteItem>>
  abstract val weightState: StateFlow<Float?>
  abstract override val validatorState: StateFlow<((String) -> ValidationResult)?>

  @Deprecated("Use contentState", ReplaceWith("contentState"))
  abstract val textState: MutableStateFlow<String>

  /**
   * An entry of the list under the input.
   */
  sealed interface AutocompleteItem

  /**
   * A value that fills the input when picked; [onDelete], when given, lets the user remove it.
   */
  class ValueItem(
    val value: String,
    val group: ItemGroup? = null,
    val onDelete: RunnableActionDescription? = null
  ) : AutocompleteItem

  /**
   * An entry that runs [onClick] instead of filling the input.
   */
  class MenuItem(val value: LocalizableString, val onClick: () -> Unit) : AutocompleteItem

  /**
   * The heading that values are grouped under, with an optional action.
   */
  class ItemGroup(val text: LocalizableString, val action: ActionDescription? = null)
}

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
