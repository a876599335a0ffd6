/*
 * Turns a section field's three state flows into Compose state and renders them inside a
 * CollapsibleColumn. The header toggle writes the negated value back into the field's expanded
 * flow, and that new value recomposes the column, so the field, not this composable, holds whether
 * the section is open.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.api.ui.components.SectionField
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.CollapsibleColumn

// Draws a collapsible section whose title, content and expanded state come from the
// section field's flows.
@Suppress("FunctionName")
@Composable
internal fun Section(
    field: SectionField,
) {
    // Each collectAsState subscribes while this composable stays in composition and recomposes on
    // every new value.
    val expanded by field.expandedState.collectAsState()
    val fields by field.contentState.collectAsState()
    val title by field.titleState.collectAsState()

    // The label is drawn in the current content color
    val labelColor = LocalContentColor.current
    // Shifts the label one unit to the right
    val labelOffset = Modifier.offset(x = 1.unit)
    // Writes to the flow rather than to local state, so the change returns through the collected
    // expanded value above.
    val toggleExpand = {
        field.expandedState.value = !expanded
    }
    CollapsibleColumn(
        headerContent = {
            Text(title, color = labelColor, modifier = labelOffset)
        },
        label = title,
        expanded = expanded,
        onExpandedChange = { toggleExpand() },
        modifier = Modifier.padding(PaddingValues(1.unit, 1.unit)),
    ) {
        Column(
            modifier = Modifier.padding(vertical = 0.5.unit),
            verticalArrangement = Arrangement.spacedBy(1.unit),
            horizontalAlignment = Alignment.Start
        ) {
            // An empty content list leaves the body empty while the header still shows.
            for (innerField in fields) {
                GatewayUiFormFieldBody(innerField)
            }
        }
    }
}
