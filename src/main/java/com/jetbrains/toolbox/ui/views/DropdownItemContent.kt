/*
 * Renders one combo-box option as a composable that takes a flag for whether it is drawn as the
 * selected item or as a list entry. The localized label is made breakable, and where the filter
 * text is not blank, the parts equal to the filter (ignoring case) get a search-highlight
 * background. ItemContent lays out the optional icon and the text. List entries whose value equals
 * the current value get a checkmark. When the field is enabled and has an error, the selected-item
 * form also shows the validation error.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material.Text
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.api.core.ui.icons.SvgIcon
import com.jetbrains.toolbox.api.ui.components.ComboBoxField
import com.jetbrains.toolbox.api.ui.components.FieldModifier
import com.jetbrains.toolbox.crystal.images.CrystalImageKeys
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.splitTextIncludingSubstrings
import com.jetbrains.toolbox.ui.components.ValidationError

import com.jetbrains.toolbox.platform.ui.images.image
import com.jetbrains.toolbox.ui.image.toImageData
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette

// Content of a single dropdown entry; the validation error is shown next to the selected item
internal class DropdownItemContent(
    private val enabled: Boolean,
    private val errorState: FieldModifier?,
    private val i18n: I18n,
    private val opt: ComboBoxField.LabelledValue<*>,
    private val value: Any?,
    private val filter: MutableState<TextFieldValue>,
    private val selectedItemIcon: SvgIcon?
) : @Composable (Boolean) -> Unit {

    @Composable
    override fun invoke(isSelectedItem: Boolean) {
        // Only list entries fill the width, so SpaceBetween pushes the checkmark to the right
        // edge; the selected-item form wraps its content.
        Row(
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
            modifier = if (isSelectedItem) Modifier else Modifier.fillMaxWidth(),
        ) {
            // Highlight the parts of the label that match the filter text
            val highlightedText: AnnotatedString = if (filter.value.text.isNotBlank()) {
                buildAnnotatedString {
                    // The filter is passed as typed, so a blank filter never reaches this split;
                    // the parts are then matched against the filter one by one.
                    val parts = splitTextIncludingSubstrings(opt.label.localize(i18n), filter.value.text)
                    parts.forEachIndexed { index, text ->
                        // Insert soft hyphen before each new part to ensure that lines can be broken between parts
                        if (index > 0) {
                            // The soft hyphen lets a line break between parts and is not drawn
                            // when no break happens there.
                            append('\u00AD')
                        }
                        // The comparison ignores case, so with filter "def" a part "Def" is
                        // highlighted.
                        if (text.equals(filter.value.text, ignoreCase = true)) {
                            // Each pushStyle is paired with the pop after the append; without that
                            // pop, the highlight would carry over onto every later part.
                            pushStyle(
                                SpanStyle(
                                    background = CrystalPalette.General.searchTextSelection.current
                                )
                            )
                            append(text.breakable())
                            pop()
                        } else {
                            append(text.breakable())
                        }
                    }
                }
            } else {
                // A blank filter skips the split, so nothing is highlighted.
                AnnotatedString(opt.label.localize(i18n).breakable())
            }
            VerticalZebra(0.5.unit) {
                ItemContent(selectedItemIcon, isSelectedItem, highlightedText, opt)
            }

            // Show a checkmark on the right of an item if it's the currently selected item
            if (value == opt.value && !isSelectedItem) {
                // The check uses plain equality on the option values and never appears on the
                // selected-item form.
                Icon(key = CrystalImageKeys.checkmark, size = 1.5.unit)
            }
        }
        // The error is emitted after the Row rather than inside it, so it sits beside the whole
        // entry.
        if (enabled && isSelectedItem && errorState != null) {
            Spacer(modifier = Modifier.width(1.unit))
            // The !! throws if localizedError returns null while errorState is set.
            ValidationError(isParentFocused = true, errorText = errorState.localizedError(i18n)!!)
        }
    }
}

/**
 * The entry's label with the matches highlighted; the closed field shows the selected option's
 * icon before it.
 */
@Composable
private fun ItemContent(
    selectedItemIcon: SvgIcon?,
    isSelectedItem: Boolean,
    text: AnnotatedString,
    opt: ComboBoxField.LabelledValue<*>,
) {
    // The 0.5-unit gap only matters when the icon is present, since otherwise the Row holds just
    // the text.
    Row(horizontalArrangement = Arrangement.spacedBy(0.5.unit), verticalAlignment = Alignment.CenterVertically) {
        if (isSelectedItem && selectedItemIcon != null) {
            // The icon is drawn only in the selected-item form and only when one is given.
            Icon(selectedItemIcon.toImageData().image(selectedItemIcon), size = 1.5.unit)
        }
        Text(text)
    }
}
