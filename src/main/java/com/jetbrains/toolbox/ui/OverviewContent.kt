/*
 * Composes the Overview page for an available tool and passes it the selected-tab state taken from
 * the screen. currentScreen must be Screen.NewAvailableTool, or the cast throws
 * ClassCastException.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.tools.available.Overview
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel

class OverviewContent(private val viewModel: AvailableToolMetaViewModel, private val currentScreen: Screen) {
    @Composable
    operator fun invoke() {
        Overview(viewModel, (currentScreen as Screen.NewAvailableTool).observableSelectedTab)
    }
}
