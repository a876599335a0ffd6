/*
 * Shows an AutocompleteTextField model as a Combobox with suggestions, keeping a local copy of the
 * text in two-way sync with the model's contentState. The label, suggestion list, error flag and
 * layout weight are all collected from the model's state flows, while selection and composition
 * live only in this composable. When LocalSubmitFunction provides a function, the keyboard's Go
 * action calls it.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.api.ui.components.AutocompleteTextField
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.gateway.Combobox
import com.jetbrains.toolbox.ui.components.gateway.ComboboxItem
import com.jetbrains.toolbox.viewmodel.ActionModel
import kotlin.math.ceil

@Composable
internal fun AutocompleteInputField(field: AutocompleteTextField) {
  val labelState by field.labelState.collectAsState()
  // Selection and composition use remember, not rememberSaveable, so only the text survives
  // recreation; they are combined with the text into a fresh TextFieldValue on every composition.
  var textSelection by remember { mutableStateOf(TextRange.Zero) }
  var textComposition by remember { mutableStateOf<TextRange?>(null) }
  // The model's content is read only once, as the initial value; later model changes arrive
  // through the pull effect below.
  var textFieldValue by rememberSaveable { mutableStateOf(field.contentState.value) }

  // Push local edits to the model
  LaunchedEffect(textFieldValue) {
    // The write is skipped when the model already holds this text, so the push and pull effects do
    // not keep handing the same value back and forth.
    if (textFieldValue != field.contentState.value) {
      field.contentState.value = textFieldValue
    }
  }

  // Pull model changes into the local text
  val fieldContent by field.contentState.collectAsState()
  LaunchedEffect(fieldContent) {
    // A change made to the model elsewhere replaces the local text, but the local selection and
    // composition are left unchanged.
    if (textFieldValue != fieldContent) {
      textFieldValue = fieldContent
    }
  }

  val weightState by field.weightState.collectAsState()
  // Copying the delegated property into a local val lets the null checks below smart-cast it to a
  // non-null number.
  val weight = weightState

  val values by field.valuesState.collectAsState()

  val modifiers by field.modifiers.collectAsState()
  // One error modifier is enough to mark the field as an error; an empty list gives no error.
  val isError = modifiers.any { it.isError() }
  val submitFunction = LocalSubmitFunction.current
  val keyboardOptions = if (submitFunction != null) {
    KeyboardOptions(imeAction = ImeAction.Go)
  } else {
    KeyboardOptions.Default
  }
  val keyboardActions = if (submitFunction != null) {
    KeyboardActions(onGo = {
      submitFunction()
    })
  } else {
    KeyboardActions.Default
  }
  Column(
    modifier = Modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top,
    ) {
      Combobox(
        value = TextFieldValue(
          text = textFieldValue,
          selection = textSelection,
          composition = textComposition,
        ),
        valuesState = values.mapNotNull { item ->
          when (item) {
            is AutocompleteTextField.ValueItem -> {
              ComboboxItem.Value(
                text = item.value,
                group = item.group?.let { g ->
                  ComboboxItem.Group(
                    text = g.text.localize(LocalI18n.current),
                    action = g.action?.let { a -> ActionModel.fromActionDescription(a, LocalI18n.current) }
                  )
                },
                onDelete = if (item.onDelete != null) {
                  { item.onDelete?.run() }
                } else {
                  null
                },
              )
            }

            is AutocompleteTextField.MenuItem -> {
              ComboboxItem.Action(
                text = item.value.localize(LocalI18n.current),
                onClick = item.onClick,
              )
            }

            else -> {
              null
            }
          }
        },
        modifier = if (weight == null) Modifier else Modifier.weight(weight),
        label = labelState.localize(LocalI18n.current),
        isError = isError,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        onValueChanged = {
          textSelection = it.selection
          textComposition = it.composition
          textFieldValue = it.text
          field.contentState.value = it.text
        },
      )
      if (weight != null) {
        // Fill the rest of the rounded-up weight so fields line up
        val ceilWeight = ceil(weight)
        // For example, weight 1.5 rounds up to 2.0 and adds a Spacer of weight 0.5, while a whole
        // weight such as 2.0 adds no Spacer.
        if (ceilWeight > weight) {
          Spacer(Modifier.weight(ceilWeight - weight))
        }
      }
    }
  }
}

