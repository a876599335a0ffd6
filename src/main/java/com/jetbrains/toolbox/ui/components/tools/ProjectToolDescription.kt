/*
 * Draws the caption under a project row that names the tool it opens in: the version, then a
 * status when the description's mode carries one. Both texts share one colour and caption style,
 * and the whole row is the hover area of the description's tooltip.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit

/**
 * The tool a project is opening in: its version and what it is doing, under the project row.
 * [forceDarkTheme] draws it for a dark background whatever the theme.
 */
@Composable
fun ProjectToolDescription(toolDescription: InstalledToolViewState.ToolDescriptionViewState, forceDarkTheme: Boolean) {
    // Only the two pending modes supply extra text; every other mode shows the version alone.
    val status = when (val mode = toolDescription.mode) {
        is InstalledToolViewState.ToolDescriptionViewState.ContentMode.PendingStatus -> mode.status
        is InstalledToolViewState.ToolDescriptionViewState.ContentMode.PendingUpdateTooltip -> mode.text
        else -> null
    }
    // The forced-dark colour is white at 70% opacity, so it does not depend on the current
    // palette.
    val color = if (forceDarkTheme) androidx.compose.ui.graphics.Color.White.copy(alpha = 0.7f)
    else org.jetbrains.crystal.theme.CrystalPalette.General.secondaryText.current
    TooltipArea(toolDescription.tooltipText) {
        Row(horizontalArrangement = Arrangement.spacedBy(0.5.unit), verticalAlignment = Alignment.CenterVertically) {
            SecondaryText(toolDescription.version, color = color, style = MaterialTheme.typography.caption)
            // The status is a second caption half a unit after the version, drawn only when the
            // mode produced text.
            status?.let { SecondaryText(it, color = color, style = MaterialTheme.typography.caption) }
        }
    }
}
