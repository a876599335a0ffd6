/*
 * Draws a form section whose title row toggles its body open and closed. The open flag lives in
 * remembered local state seeded from initiallyExpanded, so later changes to that parameter are
 * ignored while the section stays in composition.
 */
package com.jetbrains.toolbox.ui.components.form

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.jetbrains.toolbox.fus.FusEnums
import org.jetbrains.crystal.geometry.unit

/**
 * A titled part of a settings form that opens and closes on a click on its title; opening it
 * reports [toggleExpanded].
 */
@Composable
fun CollapsibleSection(
    sectionTitle: String,
    toggleExpanded: (FusEnums.UIGenerator) -> Unit,
    modifier: Modifier = Modifier,
    icon: @Composable () -> Unit = {},
    initiallyExpanded: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    var expanded by remember { mutableStateOf(initiallyExpanded) }
    Column(modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().clickable {
                expanded = !expanded
                // Only opening is reported, with MOUSE as the source because a click is the only
                // way to toggle here; closing reports nothing.
                if (expanded) toggleExpanded(FusEnums.UIGenerator.MOUSE)
            }.padding(vertical = 0.75.unit),
            horizontalArrangement = Arrangement.spacedBy(0.5.unit),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The arrow glyph shows the state: it points down when open and right when closed.
            Text(if (expanded) "▾" else "▸")
            icon()
            Text(sectionTitle, fontWeight = FontWeight.SemiBold)
        }
        if (expanded) {
            // When closed, the content is not composed at all, so any state it remembers is lost
            // and rebuilt on reopening; open content is indented by two units.
            Column(Modifier.padding(start = 2.unit), content = content)
        }
    }
}
