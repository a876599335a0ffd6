package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.api.core.ui.icons.SvgIcon
import com.jetbrains.toolbox.api.ui.components.ComboBoxField
import com.jetbrains.toolbox.api.ui.components.FieldModifier
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.geometry.unit
import org.tinylog.kotlin.Logger

@Composable
private fun <T> DropdownField(
    label: @Composable () -> SvgIcon,
    options: List<ComboBoxField.LabelledValue<T>>,
    filterOptions: ComboBoxField.FilterOptions? = null,
    fieldModifiers: List<FieldModifier>,
    value: T,
    setValue: (T) -> Unit
) {
    val windowInfo = LocalWindowInfo.current
    val density = LocalDensity.current
    val i18n = LocalI18n.current
    // A value missing from the options does not stop the Select from rendering. It only leads to
    // the warning below.
    val allowRenderSelect = options.any { option -> option.value == value }
    val requester = remember { FocusRequester() }
    // This stays 0.dp until the first onGloballyPositioned callback measures the control.
    var maxDropdownHeight by remember { mutableStateOf(0.dp) }
    val expanded = remember { mutableStateOf(false) }
    var filter by remember { mutableStateOf(TextFieldValue("")) }
    // The match is a case-insensitive substring test on the localized label. An empty filter keeps
    // every option.
    val filteredItems = options.filter {
        it.label.localize(i18n).contains(filter.text, true)
    }
    // Only the first error modifier is kept, and every item is styled from it.
    val errorState = fieldModifiers.firstOrNull { it.isError() }
    // The field is enabled only when no Disabled modifier is present.
    val enabled = fieldModifiers.filterIsInstance<FieldModifier.Disabled>().isEmpty()
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(1.unit)
    ) {
        // label() runs once per composition of the row. Items only invoke the icon when their
        // option is the selected value.
        val selectedItemIcon = label()
        Select(
            items = filteredItems.map { option ->
                SelectItem(
                    key = option.value,
                    filterText = option.label.localize(i18n),
                    itemContent = {
                        DropdownFieldItem(
                            enabled = enabled,
                            errorState = errorState,
                            i18n = i18n,
                            option = option,
                            value = value,
                            filter = filter,
                            selectedItemIcon = selectedItemIcon
                        )
                    }
                )
            },
            value = value,
            setValue = setValue,
            modifier = Modifier
                .heightIn(min = 3.unit, max = 18.unit)
                .onGloballyPositioned {
                    // Limit the dropdown to the space below the control, keeping a 48px margin
                    val bounds = it.boundsInWindow()
                    val windowHeight = windowInfo.containerSize.height
                    // containerSize and boundsInWindow are both in pixels, so the 48 px margin is
                    // subtracted before converting to Dp. For example, with a 900 px window, a
                    // bottom edge at 300 px and density 2, the result is 552 px, or 276.dp.
                    maxDropdownHeight = with(density) { (windowHeight - bounds.bottom - 48).toDp() }
                },
            maxDropdownHeight = maxDropdownHeight,
            expanded = expanded,
            isEnabled = fieldModifiers.filterIsInstance<FieldModifier.Disabled>().isEmpty(),
            onFilterRequest = filterOptions?.let {
                // When filterOptions is null, no filter field is offered.
                @Composable {
                    BasicTextField(
                        value = filter,
                        onValueChange = { filter = it },
                        modifier = Modifier.focusRequester(requester),
                        singleLine = true
                    )
                    // Runs once each time the filter field enters composition, so opening the
                    // filter focuses it straight away.
                    LaunchedEffect(Unit) {
                        requester.requestFocus()
                    }
                }
            }
        )
    }
    // Keyed on allowRenderSelect, so the warning is logged when the flag becomes false, not on
    // every recomposition.
    LaunchedEffect(allowRenderSelect) {
        if (!allowRenderSelect) {
            Logger.warn("DropdownField's options contain no element with value '$value'")
        }
    }
}

@Composable
private fun <T> DropdownFieldItem(
    enabled: Boolean,
    errorState: FieldModifier?,
    i18n: I18n,
    option: ComboBoxField.LabelledValue<T>,
    value: T,
    filter: TextFieldValue,
    selectedItemIcon: SvgIcon
) {
    // A disabled field never shows error styling, even if an error modifier is present.
    val isError = enabled && errorState != null
    GatewayUiDefaults.Layout(
        areaFar = Positions.End(end = 5.dp)
    ) {
        if (option.value == value) {
            selectedItemIcon.invoke()
        } else {
            // A zero-size spacer keeps the slot filled for options that are not selected.
            Spacer(Modifier.size(0.dp))
        }
    }
    GatewayUiDefaults.Layout(
        totalItemSpace = 0.dp,
        modifier = Modifier
            .padding(start = 5.dp, end = 5.dp)
            .fillMaxWidth()
    ) {
        val text = option.label.localize(i18n)
        Text(
            text = text,
            textStyle = if (isError) {
                GatewayTheme.TextStyles.bodyDangerColoredMedium
            } else if (enabled) {
                GatewayTheme.TextStyles.bodyPrimary
            } else {
                GatewayTheme.TextStyles.bodyDisabledColored
            },
            modifier = Modifier
                .fillMaxWidth(),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // The typed filter is echoed after the label, dimmed to 0.7 alpha, and only while it is
        // non-empty.
        if (filter.text.isNotEmpty()) {
            Text(
                text = filter.text,
                textStyle = if (isError) {
                    GatewayTheme.TextStyles.bodyDangerColoredMedium
                } else if (enabled) {
                    GatewayTheme.TextStyles.bodyPrimary.copy(fontWeight = FontWeight.SemiBold)
                } else {
                    GatewayTheme.TextStyles.bodyDisabledColored.copy(fontWeight = FontWeight.SemiBold)
                },
                modifier = Modifier
                    .alpha(0.7f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}
