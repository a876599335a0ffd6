package com.jetbrains.toolbox.api.ui.components

import com.jetbrains.toolbox.api.localization.LocalizableString
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * A text input with a label, a placeholder and a validator.
 */
sealed class TextField : BaseUiField(), ValidatableField<String> {
  abstract val labelState: StateFlow<LocalizableString>
  abstract val textTypeState: StateFlow<TextType>
  abstract val autoFocusState: StateFlow<Boolean>
  abstract val weightState: StateFlow<Float?>
  abstract val placeholderState: StateFlow<LocalizableString?>

  @Deprecated("Use contentState", ReplaceWith("contentState"))
  abstract val textState: MutableStateFlow<String>
}

/**
 * Creates text field with immutable fields.
 */
fun TextField(
  labelState: StateFlow<LocalizableString>,
  textState: MutableStateFlow<String>,
  textTypeState: StateFlow<TextType>,
  autoFocusState: StateFlow<Boolean>,
  weightState: StateFlow<Float>,
  placeholderState: StateFlow<LocalizableString?>,
  validatorState: StateFlow<((String) -> ValidationResult?)?>
): TextField = TextFieldImmutable(labelState, textState, textTypeState, autoFocusState, weightState, placeholderState, validatorState)

/**
 * Creates text field with all the values mutable.
 */
fun TextField(
  label: LocalizableString,
  initialValue: String,
  textType: TextType = TextType.General,
  autoFocus: Boolean = false,
  weight: Float? = null,
  placeholder: LocalizableString? = null,
  validator: ((String) -> ValidationResult?)? = null
): TextFieldMutable = TextFieldMutable(label, initialValue, textType, autoFocus, weight, placeholder, validator)

/**
 * Simplification of the [TextField] class, with all the states immutable.
 * This class provides backward compatibility with the previous implementations of the [TextField].
 *
 * @param labelState The state representing the label of the text field.
 * @param contentState The state representing the text value. This field is mutable and can be updated programmatically.
 * @param textTypeState The state representing the type of text (e.g., general, password).
 * @param autoFocusState The state representing whether the text field should automatically gain focus.
 * @param weightState The state representing the weight of the text field in a layout.
 * @param placeholderState The state representing the placeholder text displayed when the field is empty.
 * @param validatorState The state representing the validation function for the field's content.
 */
private class TextFieldImmutable(
  override val labelState: StateFlow<LocalizableString>,
  override val contentState: MutableStateFlow<String>,
  override val textTypeState: StateFlow<TextType>,
  override val autoFocusState: StateFlow<Boolean>,
  override val weightState: StateFlow<Float>,
  override val placeholderState: StateFlow<LocalizableString?>,
  override val validatorState: StateFlow<((String) -> ValidationResult?)?>
) : TextField() {
  // textState is kept only so callers written against the older API still compile. The replaceWith
  // hint lets the IDE rewrite those uses to contentState.
  @Deprecated(
    message = "This field is retained for backward compatibility. It is recommended to use the `contentState` field instead.",
    replaceWith = ReplaceWith("contentState")
  )
  // This is the same flow instance as contentState, not a copy, so a write through either name is
  // seen by both. The factory hands the caller's textState in as contentState, so the caller keeps
  // the shared flow.
  override val textState: MutableStateFlow<String> = contentState
}
