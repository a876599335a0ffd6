/*
 * Renders one UiField from the Toolbox API as a Compose element by dispatching on its runtime
 * type. Most branches hand the field to a dedicated composable. The action link, radio group and
 * account dropdown branches are built inline: they read the field's state flows with
 * collectAsState, so a new value recomposes the element, and they write user choices back into
 * those flows. Unrecognized field types render nothing and are only logged as errors.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.api.ui.components.AccountDropdownField
import com.jetbrains.toolbox.api.ui.components.ActionLinkField
import com.jetbrains.toolbox.api.ui.components.AutocompleteTextField
import com.jetbrains.toolbox.api.ui.components.CallToActionField
import com.jetbrains.toolbox.api.ui.components.CheckboxField
import com.jetbrains.toolbox.api.ui.components.ComboBoxField
import com.jetbrains.toolbox.api.ui.components.LabelField
import com.jetbrains.toolbox.api.ui.components.LinkField
import com.jetbrains.toolbox.api.ui.components.RadioButtonGroupField
import com.jetbrains.toolbox.api.ui.components.RichComboBoxField
import com.jetbrains.toolbox.api.ui.components.RichComboBoxFieldV2
import com.jetbrains.toolbox.api.ui.components.RowGroup
import com.jetbrains.toolbox.api.ui.components.SectionField
import com.jetbrains.toolbox.api.ui.components.TextField
import com.jetbrains.toolbox.api.ui.components.UiField
import com.jetbrains.toolbox.api.ui.components.ValidationErrorField
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.crystal.images.CrystalImageKeys
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.RadioButtonGroup
import org.jetbrains.crystal.RadioItem
import org.tinylog.kotlin.Logger

// Picks the composable that renders the given kind of form field.
@Composable
internal fun GatewayUiFormFieldBody(field: UiField) {
    // The translator is read once from the composition local and shared by every localize call in
    // the branches below.
    val i18n = LocalI18n.current

    // Kotlin tries the branches from top to bottom, so a field that matches more than one type is
    // rendered by the first match.
    when (field) {
        is TextField -> VerifiedTextField(field)

        is AutocompleteTextField -> AutocompleteInputField(field)

        is CheckboxField -> {
            CheckboxField(field)
        }

        is ComboBoxField<*> -> {
            DropdownField(field)
        }

        is LabelField -> {
            GwLabel(field) {
                Text(
                    text = "•"
                )
            }
        }

        is LinkField -> {
            GwLink(field) {
                Icon(
                    key = CrystalImageKeys.externalLink, contentDescription = null,
                    modifier = Modifier.size(16.dp, 16.dp)
                )
            }
        }

        is ActionLinkField -> {
            // The link's label and its click action both come from the current actionState value.
            // The click lambda reads stateAction.value when it runs, so a replaced action takes
            // effect without a new lambda.
            val stateAction = field.actionState.collectAsState()
            val textAc = stateAction.value.label.localize(i18n)
            Link(text = textAc, onClick = remember(stateAction) { { stateAction.value.run() } })
        }

        is RadioButtonGroupField -> {
            // Each radio item's value is its position in labels, so selectedIndexState must hold
            // an index into that list. For example, labels [A, B, C] with selection 1 mark B.
            val labelsState = field.labelsState.collectAsState()
            val selectedItemState = field.selectedIndexState.collectAsState()
            val labels = labelsState.value
            val radioItems = labels.mapIndexed { index, label ->
                RadioItem(
                    value = index,
                    content = { Text(text = label.localize(i18n)) }
                )
            }

            val selectedItem = selectedItemState.value
            // The callback is remembered per field, so it stays the same across recompositions. It
            // writes the new index into the flow, and the collectAsState above then recomposes the
            // group with the new selection.
            val onSelect = remember(field) {
                { newSelection: Int ->
                    field.selectedIndexState.value = newSelection
                }
            }
            RadioButtonGroup(
                items = radioItems,
                value = selectedItem,
                onValueChange = onSelect,
            )
        }

        is CallToActionField -> {
            CallToAction(field)
        }

        is RowGroup -> RowGroup(field.fields)

        is AccountDropdownField -> {
            val textState = field.labelState.collectAsState()
            val onLogOutState = field.onLogOutRequestState.collectAsState()
            val name = textState.value.localize(i18n)
            // The logout lambda calls whichever handler onLogOutRequestState holds at click time.
            AccountDropdown(name = name, logout = remember(onLogOutState) { { onLogOutState.value() } })
        }

        is ValidationErrorField -> ValidationError(field)

        is RichComboBoxField<*> -> RichDropdownField(field)

        is RichComboBoxFieldV2<*> -> RichDropdownFieldV2(field)

        is SectionField -> Section(field)

        else -> Logger.error("Unknown form field: $field")
    }
}
