/*
 * Renders a link that asks the model to show unsent statistics.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import org.jetbrains.crystal.Link

@Composable
private fun InternalSectionShowStatisticsLink(model: SettingsViewModel.Internal) {
    // remember(model) reuses one action instance until the model changes, keeping the callback
    // stable.
    Link(text = "Show unsent statistics…", onClick = remember(model) { InternalSectionShowStatisticsAction(model) })
}
