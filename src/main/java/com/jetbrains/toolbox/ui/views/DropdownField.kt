/*
 * Renders a dropdown as a row holding a Select whose items are the options whose localized label
 * contains the filter text, ignoring case. Remembered state carries the expansion flag, the filter
 * text, a focus requester and the dropdown's maximum height. That height is recomputed from the
 * control's window position each time it is laid out. Field modifiers decide the disabled and
 * error presentation, and a picked item's value goes back through setValue. A warning is logged
 * when the current value matches no option.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.api.core.ui.icons.SvgIcon
import com.jetbrains.toolbox.api.ui.components.ComboBoxField
import com.jetbrains.toolbox.api.ui.components.FieldModifier
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.geometry.unit
import org.tinylog.kotlin.Logger

@Composable
internal fun <T> DropdownField(
    label: @Composable () -> SvgIcon?,
    options: List<ComboBoxField.LabelledValue<T>>,
    filterOptions: ComboBoxField.FilterOptions? = null,
    fieldModifiers: List<FieldModifier>,
    value: T?,
    setValue: (T) -> Unit
) {
    val windowInfo = LocalWindowInfo.current
    val density = LocalDensity.current
    val i18n = LocalI18n.current
    // True only when some option's value equals value by ==, so a null value matches only an
    // option whose value is null.
    val allowRenderSelect = options.any { option -> option.value == value }
    val requester = remember { FocusRequester() }
    var maxDropdownHeight by remember { mutableStateOf(0.dp) }
    val expanded = remember { mutableStateOf(false) }
    val filter = remember { mutableStateOf(TextFieldValue("")) }
    // Recomputed on every recomposition; an empty filter text keeps every option, since any label
    // contains the empty string.
    val filteredItems = options.filter {
        it.label.localize(i18n).contains(filter.value.text, true)
    }
    // Only the first modifier reporting an error is kept and handed to every item.
    val errorState = fieldModifiers.firstOrNull { it.isError() }
    // Any Disabled modifier in the list turns the whole field off.
    val enabled = fieldModifiers.filterIsInstance<FieldModifier.Disabled>().isEmpty()
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(1.unit)
    ) {
        // label() runs once per composition of the row. Items only show the icon when their
        // option is the selected value.
        val selectedItemIcon = label()
        Select(
            items = filteredItems.map { option ->
                SelectItem(
                    value = option.value,
                    accessibleContent = option.label.localize(i18n),
                    content = DropdownItemContent(enabled, errorState, i18n, option, value, filter, selectedItemIcon),
                )
            },
            value = value,
            // Only the options' values can be picked, so a picked value is always a T.
            setValue = { @Suppress("UNCHECKED_CAST") setValue(it as T) },
            modifier = Modifier
                .heightIn(min = 3.unit, max = 18.unit)
                .onGloballyPositioned {
                    // Limit the dropdown to the space below the control, keeping a 48px margin
                    val bounds = it.boundsInWindow()
                    // Both figures are window pixels: an 800px window with the control's bottom at
                    // 600px gives 800 - 600 - 48 = 152px, then converted to dp. A control within
                    // 48px of the window bottom yields a negative height.
                    val windowHeight = windowInfo.containerSize.height
                    maxDropdownHeight = with(density) { (windowHeight - bounds.bottom - 48).toDp() }
                },
            maxDropdownHeight = maxDropdownHeight,
            expanded = expanded,
            isEnabled = enabled,
            // When filterOptions is null, no filter field is offered; the filter row focuses
            // itself each time it is shown.
            onFilterRequest = filterOptions?.let { options -> @Composable { DropdownFieldContent(options, requester, filter) } }
        )
    }
    // Keyed on allowRenderSelect, so the warning is logged on first composition and again only
    // when the flag changes to false, not on every recomposition.
    LaunchedEffect(allowRenderSelect) {
        if (!allowRenderSelect) {
            Logger.warn("DropdownField's options contain no element with value '$value'")
        }
    }
}
