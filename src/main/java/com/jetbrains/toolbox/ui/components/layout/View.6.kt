package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.views.asMenuItem
import com.jetbrains.toolbox.viewmodel.ActionModel
import kotlinx.coroutines.delay
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.alignedByBaseline

@Composable
internal fun EditableViewHeaderContent(
    text: String,
    breakable: Boolean,
    modifier: Modifier = Modifier,
    additionalActions: List<ActionModel> = emptyList(),
    onChange: (String) -> Unit
) {
    val editTextFocusRequester = remember { FocusRequester() }
    var isEditMode by remember { mutableStateOf(false) }
    // Seeded from text only on first composition; a later change to text does not reset it, except
    // where Escape or an empty commit restores it.
    val editModeText = remember { mutableStateOf(TextFieldValue(text)) }
    val readOnlyValue = if (breakable) {
        // Display copy with breakable() applied, rebuilt only when the edited text changes; it is
        // shown only outside edit mode, so editing always works on the raw text.
        remember(editModeText.value.text) { TextFieldValue(text = editModeText.value.text.breakable()) }
    } else {
        editModeText.value
    }
    var isEditButtonVisible by remember { mutableStateOf(false) }
    val contextMenuExpanded = remember { mutableStateOf(false) }
    val textColor = LocalContentColor.current.copy(LocalContentAlpha.current)
    val i18n = LocalI18n.current

    Box(
        modifier = Modifier.fillMaxWidth().hoverable(onEnter = { isEditButtonVisible = true }, onExit = { isEditButtonVisible = false }),
        contentAlignment = Alignment.TopStart
    ) {
        HorizontalZebra(1.unit, modifier) {
            // When the text is empty the field is 1 dp wide, so the row is left to the Set label
            // button.
            BasicTextField(
                readOnlyValue.takeIf { !isEditMode } ?: editModeText.value,
                onValueChange = { editModeText.value = it },
                modifier = Modifier
                    .let { if (editModeText.value.text.isEmpty()) it.width(1.dp) else it.width(IntrinsicSize.Min) }
                    .weight(1f)
                    .focusRequester(editTextFocusRequester)
                    .onFocusChanged(remember(text, onChange) {
                        {
                            // Losing focus while editing commits the edit: empty input reverts to
                            // text, unchanged input skips onChange.
                            if (isEditMode && !it.isFocused) {
                                isEditMode = false
                                if (editModeText.value.text.isEmpty()) {
                                    editModeText.value = TextFieldValue(text)
                                } else if (editModeText.value.text != text) {
                                    onChange(editModeText.value.text)
                                }
                            }
                        }
                    })
                    .onPreviewKeyEvent(remember(text, onChange) {
                        {
                            // Escape counts only in edit mode; it discards the edit and consumes
                            // the key.
                            if (isEditMode && it.key == Key.Escape) {
                                isEditMode = false
                                editModeText.value = TextFieldValue(text)
                                true
                            } else if (editModeText.value.text != text) {
                                if (it.key == Key.Enter) {
                                    val newText = editModeText.value.text
                                    // An empty Enter leaves edit mode and reverts, and a non-empty
                                    // one leaves edit mode and calls onChange.
                                    if (newText.isEmpty()) {
                                        isEditMode = false
                                        editModeText.value = TextFieldValue(text)
                                    } else {
                                        isEditMode = false
                                        onChange(newText)
                                    }
                                    true
                                } else false
                            } else false
                        }
                    }).testTag("EditableViewTitle"),
                enabled = isEditMode,
                textStyle = LocalTextStyle.current.copy(color = textColor),
                cursorBrush = SolidColor(textColor)
            )

            alignedByBaseline {
                // Also shown while the text is empty, so an empty header never hides the only way
                // to edit it.
                FadeInOut(isEditButtonVisible || isEditMode || editModeText.value.text.isEmpty()) {
                    // The same link enters edit mode and, as Save, leaves it.
                    Link(if (isEditMode) i18n.tr("Save") else i18n.tr("Set label"), style = LocalTextStyle.current.copy(color = textColor)) {
                        isEditMode = !isEditMode
                    }
                }
            }

            if (additionalActions.isNotEmpty()) {
                alignedByBaseline {
                    ItemMenu(
                        i18n.tr("More actions"),
                        additionalActions.map { action -> action.asMenuItem(i18n) },
                        expandedState = contextMenuExpanded
                    )
                }
            }
        }
    }

    // The field is disabled outside edit mode, so focus is requested here, 150 ms after editing
    // turns on.
    LaunchedEffect(isEditMode) {
        if (isEditMode) {
            delay(150)
            editTextFocusRequester.requestFocus()
        }
    }
}
