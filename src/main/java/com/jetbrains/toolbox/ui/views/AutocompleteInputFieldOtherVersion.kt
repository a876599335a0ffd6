/*
 * Connects form-field models to Compose components. Each composable reads the model's observable
 * state through property delegates, so any change to that state recomposes the component. It also
 * passes callbacks that write the user's input back into the same state objects. The autocomplete
 * field keeps the cursor selection and IME composition in local remembered state, while the text
 * itself goes to the model. The model-based dropdown unpacks a combo-box model and hands it to an
 * overload that keeps the filter text and a measured size for the expanded list.
 */
package com.jetbrains.toolbox.ui.views

import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.i18n.localize
import androidx.compose.runtime.collectAsState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.api.ui.components.AutocompleteTextField
import com.jetbrains.toolbox.api.ui.components.CheckboxField
import com.jetbrains.toolbox.api.ui.components.ComboBoxField
import com.jetbrains.toolbox.api.ui.components.FieldModifier
import com.jetbrains.toolbox.api.ui.components.ValidationErrorField

@Composable
private fun AutocompleteInputField(field: AutocompleteTextField) {
    val label by field.labelState
    // The cursor starts collapsed at the end of the initial content, so "abc" gives TextRange(3).
    // Because this is remembered, later outside changes to the content do not move it.
    var textSelection by remember { mutableStateOf(TextRange(field.contentState.value.length)) }
    var textComposition by remember { mutableStateOf<TextRange?>(null) }
    var textFieldValue by remember { mutableStateOf(field.contentState.value) }
    val fieldContent by field.contentState
    val weightState by field.weightState
    val values by field.suggestionState
    val modifiers by field.fieldModifiersState
    val submitForm = field.submitForm
    // The KeyboardActions is built once and keeps the submitForm captured at first composition, so
    // recomposition does not create a new instance.
    val keyboardActions = remember { KeyboardActions { submitForm() } }
    AutocompleteInputFieldComponent(
        label = label,
        autocompleteValues = values,
        autocompleteWeight = weightState,
        fieldModifiers = modifiers,
        textFieldValue = textFieldValue,
        textSelection = textSelection,
        textComposition = textComposition,
        content = fieldContent,
        onValueChange = { newValue: TextFieldValue ->
            textSelection = newValue.selection
            textComposition = newValue.composition
            textFieldValue = newValue.text
            field.contentState.value = newValue.text
        },
        keyboardActions = keyboardActions
    )
}

@Composable
private fun CheckboxField(field: CheckboxField) {
    val label by field.labelState
    val checked by field.checkedState
    CheckboxFieldComponent(
        text = label,
        modifier = field.modifier,
        checkedState = checked,
        onChanged = { field.checkedState.value = it },
        checkboxControlPosition = field.controlPosition
    )
}

@Composable
private fun <T> DropdownField(field: ComboBoxField<T>) {
    val label by field.labelState
    val value by field.valueState
    val options by field.optionsState
    val modifiers by field.fieldModifiersState
    val filter by field.filterOptionsState
    DropdownField(
        label = { DropdownLabel(label) },
        options = options,
        filterOptions = filter,
        fieldModifiers = modifiers,
        value = value,
        setValue = { field.valueState.value = it }
    )
}

@Composable
private fun <T> DropdownField(
    label: @Composable () -> Unit,
    options: List<ComboBoxField.LabelledValue<T>>,
    filterOptions: ComboBoxField.FilterOptions,
    fieldModifiers: List<FieldModifier> = emptyList(),
    value: T,
    setValue: (T) -> Unit
) {
    var maxDropdownHeight by remember { mutableStateOf(0.dp) }
    // Text typed into the dropdown to narrow down the options
    var filter by remember { mutableStateOf(TextFieldValue()) }
    val density = LocalDensity.current

    DropdownFieldComponent(
        labelText = label,
        selectedValue = options.find { it.value == value },
        modifier = Modifier
            .onGloballyPositioned { coordinates ->
                with(density) {
                    // This runs after each layout and converts the field's pixel size to dp. Until
                    // the first layout the value stays at 0.dp.
                    maxDropdownHeight = coordinates.size.width.toDp()
                }
            },
        dropDownOptions = options,
        filterOptions = filterOptions,
        filterText = filter,
        onFilterTextChange = { filter = it },
        expandedHeight = maxDropdownHeight,
        fieldModifiers = fieldModifiers,
        onOptionSelected = { selected ->
            setValue(selected.value)
        }
    )
}
