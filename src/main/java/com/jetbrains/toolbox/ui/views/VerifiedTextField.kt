/*
 * Renders an editable input bound to a TextField model. It collects the model's state flows for
 * content, label, placeholder, weight, text type, autofocus and modifiers, and writes each edit
 * back into contentState. An error modifier on the field marks the input as in error and shows its
 * message below it. After the first error appears, every later edit reruns field.validate(). When
 * LocalSubmitFunction provides a function, the keyboard's Go action calls it.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import com.jetbrains.toolbox.api.ui.components.FieldModifier
import com.jetbrains.toolbox.api.ui.components.TextField
import com.jetbrains.toolbox.api.ui.components.TextType
import com.jetbrains.toolbox.api.ui.components.validate
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.geometry.unit
import kotlin.math.ceil

// A text field that shows validation errors and handles focus, keyboard actions and submit.
@Composable
internal fun VerifiedTextField(field: TextField) {
    // Attached to the input's modifier so the autofocus effect below can move focus into it.
    val requester = remember { FocusRequester() }
    // Starts false and is only ever set to true, so once an error has shown it stays on for as
    // long as this composition is remembered.
    var validateOnEdit by remember { mutableStateOf(false) }
    val modifiers by field.modifiers.collectAsState()
    val label by field.labelState.collectAsState()
    // Holding a TextFieldValue rather than plain text keeps the cursor and selection across
    // recompositions.
    var textFieldValue by remember { mutableStateOf(TextFieldValue(field.contentState.value)) }
    val rawText by field.contentState.collectAsState()
    // Keep the edited value in sync when the content changes from outside
    if (textFieldValue.text != rawText) {
        // Building the value from text alone resets the selection to its default, so this happens
        // only when the text really differs.
        textFieldValue = TextFieldValue(rawText)
    }

    val weightState by field.weightState.collectAsState()
    // A plain local is needed so the null check at the weight modifier can smart-cast it to a
    // non-null Float.
    val weight = weightState
    val placeholder by field.placeholderState.collectAsState()
    val autoFocus by field.autoFocusState.collectAsState()
    val textType by field.textTypeState.collectAsState()
    val verifiedTextType = textType

    val visualTransformation = when (verifiedTextType) {
        TextType.Password -> PasswordVisualTransformation()
        else -> VisualTransformation.None
    }

    val i18n = LocalI18n.current
    // A single Disabled modifier anywhere in the list disables the input.
    val enabled = modifiers.none { it is FieldModifier.Disabled }
    // If several error modifiers are present, only the first one is shown.
    val errorModifier = modifiers.firstOrNull { it.isError() }

    val errorText = errorModifier?.localizedError(i18n)
    if (errorText != null) {
        // This is set during composition, so the error that turns it on must already be present
        // before any edit is validated.
        validateOnEdit = true
    }

    val submitAction = LocalSubmitFunction.current
    // ImeAction.Go is requested only when there is a submit function to call.
    val keyboardOptions = if (submitAction != null) {
        KeyboardOptions(imeAction = ImeAction.Go)
    } else {
        KeyboardOptions.Default
    }
    val keyboardActions = if (submitAction != null) {
        KeyboardActions(onGo = { submitAction() })
    } else {
        KeyboardActions.Default
    }

    Column(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.fillMaxWidth()) {
            val modifier = Modifier.let {
                // A null weight leaves the input at its natural width inside the row.
                if (weight == null) it else it.weight(weight)
            }.focusRequester(requester)
            val localizedLabel = label.localize(i18n)
            val localizedPlaceholder = placeholder?.localize(i18n)
            Input(
                value = textFieldValue,
                modifier = modifier,
                onValueChange = { value ->
                    textFieldValue = value
                    field.contentState.value = value.text
                    // Once an error has shown, each edit validates the field again.
                    if (validateOnEdit) field.validate()
                },
                enabled = enabled,
                label = localizedLabel,
                placeholder = localizedPlaceholder,
                isError = errorText != null,
                visualTransformation = visualTransformation,
                keyboardOptions = keyboardOptions,
                keyboardActions = keyboardActions
            )

            // Fill the rest of the row up to the next whole weight
            weight?.let { inputWeight ->
                val totalWeight = ceil(inputWeight)
                // For example, a weight of 1.5 gives a ceiling of 2.0 and a spacer weight of 0.5,
                // so the input takes three quarters of the row. A whole weight such as 2.0 adds no
                // spacer.
                if (totalWeight > inputWeight) {
                    Spacer(modifier = Modifier.weight(totalWeight - inputWeight))
                }
            }
            // Keyed on autoFocus, so focus is requested on first composition and again whenever
            // the flag turns true.
            LaunchedEffect(autoFocus) {
                if (autoFocus) {
                    requester.requestFocus()
                }
            }
        }
        // Always composed and given an empty string when there is no error, with the boolean
        // deciding whether anything is shown.
        ValidationError(errorText != null, errorText ?: "", Modifier.padding(top = 1.unit))
    }
}

/**
 * Matches the two error kinds that localizedError knows how to turn into text.
 */
internal fun FieldModifier.isError(): Boolean =
    this is FieldModifier.Error || this is FieldModifier.LocalizableError

/**
 * A LocalizableError's message is translated through the given I18n, an Error's message is used as
 * it is, and any other modifier yields null.
 */
internal fun FieldModifier.localizedError(i18n: I18n): String? = when (this) {
    is FieldModifier.LocalizableError -> message.localize(i18n)
    is FieldModifier.Error -> message
    else -> null
}
