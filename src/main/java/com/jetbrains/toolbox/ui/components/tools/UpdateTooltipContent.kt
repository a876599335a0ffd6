/*
 * Chooses the tooltip for a tool's update button based on whether the button has focus and whether
 * the update can be applied yet.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.navigation.updateSelectedTool
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import org.jetbrains.crystal.HotkeyTooltip
import org.jetbrains.crystal.Tooltip

class UpdateTooltipContent(
    private val updateItem: InstalledToolViewState.UpdateItem,
    private val i18n: I18n,
    private val isFocusedDelegate: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke() {
        // Only a focused button with an update ready to apply shows the update's display name with
        // the updateSelectedTool hotkey. Otherwise the localized button tooltip appears.
        if (!isFocusedDelegate.value || !updateItem.isReadyToApply) {
            Tooltip(updateItem.buttonTooltip.localize(i18n))
        } else {
            HotkeyTooltip(updateItem.displayName, arrayOf(updateSelectedTool))
        }
    }
}
