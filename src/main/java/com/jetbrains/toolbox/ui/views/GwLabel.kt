/*
 * Two composables each draw a Toolbox field's text, then caller-supplied content, in one
 * vertically centred row. Both read the field's state with collectAsState, so the row redraws when
 * the text, style or URL changes. The text is localized with the I18n instance from LocalI18n at
 * draw time.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.api.ui.components.LabelField
import com.jetbrains.toolbox.api.ui.components.LabelStyleType
import com.jetbrains.toolbox.api.ui.components.LinkField
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit

// Draws a row with the field's text, styled as a label or as secondary text, followed by content.
@Composable
internal fun GwLabel(field: LabelField, content: @Composable RowScope.() -> Unit) {
    // Delegating with `by` means a new text or style value triggers recomposition of this row
    // only.
    val label by field.textState.collectAsState()
    val style by field.labelStyleState.collectAsState()
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        when (style) {
            // alignByBaseline lines this text up with any content children that also align by
            // baseline; other children stay vertically centred.
            LabelStyleType.Normal -> Label(label.localize(LocalI18n.current), modifier = Modifier.alignByBaseline())
            LabelStyleType.Secondary -> SecondaryText(label.localize(LocalI18n.current), modifier = Modifier.alignByBaseline())
        }
        // Gives a fixed half-unit gap between the text and the content.
        Spacer(Modifier.width(0.5.unit))
        content()
    }
}

// Draws a full-width row with the field's link, followed by content.
@Composable
internal fun GwLink(field: LinkField, content: @Composable RowScope.() -> Unit) {
    val label by field.textState.collectAsState()
    val url by field.urlState.collectAsState()
    // Unlike GwLabel, this row spans the full width and adds one unit of bottom padding.
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 1.unit),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Link(label.localize(LocalI18n.current), url = url, external = true)
        Spacer(Modifier.width(0.5.unit))
        content()
    }
}
