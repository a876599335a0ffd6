package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.TooltipArea

/**
 * A tool's Update button: it names the update in its tooltip, and stays off while the update
 * can't be applied (the install folder is not writable), the tooltip then saying why.
 */
@Composable
fun UpdateButton(
    updateItem: InstalledToolViewState.UpdateItem,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    TooltipArea(updateItem.buttonTooltip.localize(LocalI18n.current)) {
        Button(onClick = onClick, modifier = modifier, enabled = updateItem.isReadyToApply, content = content)
    }
}
