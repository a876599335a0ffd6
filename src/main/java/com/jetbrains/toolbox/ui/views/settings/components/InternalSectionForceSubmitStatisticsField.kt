/*
 * Returns a row-scoped composable that shows a link whose click calls forceSubmitStatistics on the
 * internal settings model.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import org.jetbrains.crystal.Link

internal fun internalSectionForceSubmitStatisticsField(
    model: SettingsViewModel.Internal,
): @Composable RowScope.() -> Unit = {
    val forceSubmitStatistics = remember(model) {
        model::forceSubmitStatistics
    }
    Link(
        text = "Force submit statistics",
        onClick = forceSubmitStatistics,
    )
}
