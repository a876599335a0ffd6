/*
 * Wraps the settings tab in a callable object that keeps the environment, highlight target, and
 * settings and self-update state, passing them to SettingsTab when composed.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import org.jetbrains.crystal.animations.HighlightTarget

private class SettingsTabLambda(
    private val environmentViewModel: DevEnvironmentViewModel,
    private val highlightedElement: MutableState<HighlightTarget?>,
    private val settingsModel: State<SettingsViewModel>,
    private val selfUpdatesModel: State<SelfUpdateViewModel>,
) {
    /**
     * As an operator, the instance is called with function syntax and a BoxScope argument.
     */
    @Composable
    operator fun invoke(scope: BoxScope) {
        SettingsTab(
            environmentViewModel,
            highlightedElement,
            settingsModel,
            selfUpdatesModel,
        )
    }
}
