/*
 * Looks up the available-tool model for the tool id of the current Screen.NewAvailableTool and
 * exposes it as a flow already in the Success state.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import kotlinx.coroutines.flow.StateFlow

class AvailableToolMetaFlowProvider(private val toolboxUi: ToolboxUi,
                                    private val currentScreen: Screen) {

  @Composable
  operator fun invoke(): StateFlow<EnvironmentViewManager.ModelState<AvailableToolMetaViewModel?>> {
    // Nothing here is remembered, so each recomposition asks the view manager again. The cast
    // throws for any other kind of screen.
    val model = toolboxUi.toolViewManager.availableToolMeta((currentScreen as Screen.NewAvailableTool).toolId)
    return SingleStateFlow(EnvironmentViewManager.ModelState.Success(model))
  }
}
