package com.jetbrains.toolbox.api.ui.components

import com.jetbrains.toolbox.api.localization.LocalizableString
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * All-mutable implementation for [TextField] class.
 */
class TextFieldMutable(
  label: LocalizableString,
  initialValue: String,
  textType: TextType = TextType.General,
  autoFocus: Boolean = false,
  weight: Float? = null,
  placeholder: LocalizableString? = null,
  validator: ((String) -> ValidationResult?)? = null
) : TextField() {
    /**
     * The label of the text field.
     */
    override val labelState: MutableStateFlow<LocalizableString> = MutableStateFlow(label)

    /**
     * Content of the text field.
     */
    override val contentState: MutableStateFlow<String> = MutableStateFlow(initialValue)

    /**
     * Determines the type of validator and input accepted.
     */
    override val textTypeState: MutableStateFlow<TextType> = MutableStateFlow(textType)

    /**
     * Specifies whether the element should be brought into focus automatically.
     */
    override val autoFocusState: MutableStateFlow<Boolean> = MutableStateFlow(autoFocus)

    /**
     * Space filling ratio within the [RowGroup]. Similar to Modifier.weight in Android Compose API.
     */
    override val weightState: MutableStateFlow<Float?> = MutableStateFlow(weight)

    /**
     * Placeholder text to be displayed when no input was provided.
     */
    override val placeholderState: MutableStateFlow<LocalizableString?> = MutableStateFlow(placeholder)

    /**
     * Validator custom lambda.
     */
    override val validatorState: MutableStateFlow<((String) -> ValidationResult?)?> = MutableStateFlow(validator)

    /**
     * This deprecated alias keeps older callers of textState compiling. The replaceWith hint
     * points them to contentState.
     */
    @Deprecated(
        message = "This field is retained for backward compatibility. It is recommended to use the `contentState` field instead.",
        replaceWith = ReplaceWith("contentState")
    )
    /**
     * This must stay below contentState, because it reads that property while the object is being
     * initialised. Both names refer to one flow, so every update shows under both.
     */
    override val textState: MutableStateFlow<String> = contentState
}
