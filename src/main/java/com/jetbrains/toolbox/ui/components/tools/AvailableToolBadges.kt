/*
 * Shows the badge row for a tool that can be installed. New, licensed and renamed come from the
 * tool, while offline and managed are always false here.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState

private class AvailableToolBadges(
    val isNew: Boolean,
    val licensed: Boolean,
    val availableTool: AvailableToolViewState,
) : @Composable (Modifier) -> Unit {
    @Composable
    override fun invoke(badgesRowModifier: Modifier) {
        val isRenamed = isRenamed(tool = availableTool)

        // This is keyed on the tool, so the same lambda is kept across recompositions until the
        // tool changes. Each UI action it gets is tagged with the tool tab as its source and with
        // this tool's id.
        val reportUiAction = remember(availableTool) {
            { raiseUIToolAction: FusFieldDescriptions.UIToolAction ->
                raiseUIToolAction.source = FusEnums.UISource.TOOL_TAB
                raiseUIToolAction.tool = availableTool.toolId
            }
        }

        ToolBadgesRow(
            badgesRowModifier = badgesRowModifier,
            isNew = isNew,
            isLicensed = licensed,
            isRenamed = isRenamed,
            isOffline = false,
            isManaged = false,
            reportUiAction = reportUiAction,
        )
    }
}
