/*
 * Shows an installable tool's description as secondary text, with no further formatting or
 * handling.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState

import org.jetbrains.crystal.SecondaryText

private class AvailableToolDescription(
    val availableTool: AvailableToolViewState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        SecondaryText(availableTool.description)
    }
}
