/*
 * Draws a bordered one-line text field with an optional label and placeholder, and can hold back
 * value reports until typing pauses. Each edit enters through the BasicTextField callback. With no
 * delay it goes straight to the owner; otherwise it is kept in the local shown state and marked
 * pending, and a LaunchedEffect keyed on shown reports it after the delay. While nothing is
 * pending, each composition copies the owner's value into shown.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.delay

import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * How long, in milliseconds, an [Input] waits after the last keystroke before it reports the new
 * value; 0 reports every keystroke at once.
 */
val LocalOnInputEventDelay = compositionLocalOf { 0L }

/**
 * A one-line text field with a border: blue while focused, red on [isError]. The [placeholder]
 * shows while it is empty, the [label] above it.
 */
@Composable
fun Input(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    isError: Boolean = false,
    singleLine: Boolean = true,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    textStyle: TextStyle = LocalTextStyle.current,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    val eventDelay = LocalOnInputEventDelay.current
    // With a delay, the field shows what is typed at once and reports it once typing pauses;
    // until then the owner's value doesn't overwrite the edit.
    var shown by remember { mutableStateOf(value) }
    // True from a held-back edit until its report is sent; while true, the owner's value is
    // ignored.
    var pending by remember { mutableStateOf(false) }
    if (!pending) shown = value
    // Each new edit changes shown, which cancels the running effect and its delay and starts a new
    // one, so only the last edit of a burst is reported. Example: with a 300 ms delay, keystrokes
    // at 0, 100 and 200 ms give one report at about 500 ms, carrying the text after the third
    // keystroke. Changes that come from the owner also restart the effect, but it does nothing
    // because pending is false.
    LaunchedEffect(shown) {
        if (pending) {
            delay(eventDelay)
            // Cleared before the report, so the next composition shows the owner's answer, which
            // may differ from the edit.
            pending = false
            onValueChange(shown)
        }
    }
    var focused by remember { mutableStateOf(false) }
    // An error outranks focus, so a focused field in error stays red.
    val borderColor = when {
        isError -> CrystalPalette.Statuses.red.current
        focused -> CrystalPalette.Blues.primaryAccent.current
        else -> CrystalPalette.General.border.current
    }
    val contentColor = LocalContentColor.current.copy(alpha = LocalContentAlpha.current)
    val shape = RoundedCornerShape(0.5.unit)
    Column(modifier) {
        if (label != null) Label(label, Modifier.padding(bottom = 0.5.unit), enabled = enabled)
        BasicTextField(
            value = shown,
            onValueChange = {
                if (eventDelay == 0L) {
                    // Nothing is stored locally here, so the edit appears only once the owner
                    // passes it back as value.
                    onValueChange(it)
                } else {
                    shown = it
                    pending = true
                }
            },
            modifier = Modifier.onFocusChanged { focused = it.isFocused },
            enabled = enabled,
            readOnly = readOnly,
            singleLine = singleLine,
            visualTransformation = visualTransformation,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            textStyle = textStyle.copy(color = if (enabled) contentColor else contentColor.copy(alpha = contentColor.alpha * 0.5f)),
            cursorBrush = SolidColor(contentColor),
            decorationBox = { field ->
                Box(
                    Modifier
                        .defaultMinSize(minHeight = 3.5.unit)
                        .border(1.dp, borderColor, shape)
                        .padding(horizontal = 1.unit, vertical = 0.75.unit)
                ) {
                    // Tested on the local copy, so the placeholder hides as soon as text is typed,
                    // even before a delayed report.
                    if (shown.text.isEmpty() && placeholder != null) {
                        Text(placeholder, style = textStyle, color = CrystalPalette.General.tertiaryText.current)
                    }
                    // Drawn after the placeholder, so the field lies over it in the same box.
                    field()
                }
            },
        )
    }
}
