/*
 * Looks up the versions model for the tool id of the current Screen.NewToolVersions in the tool
 * view manager. It returns the model as a flow already in the Success state, even when the model
 * is null.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import kotlinx.coroutines.flow.StateFlow

class ToolVersionsFlowProvider(private val toolboxUi: ToolboxUi,
                                    private val currentScreen: Screen) {

  @Composable
  operator fun invoke(): StateFlow<EnvironmentViewManager.ModelState<ToolVersionsViewModel?>> {
    return SingleStateFlow(EnvironmentViewManager.ModelState.Success(
        toolboxUi.toolViewManager.getToolVersionsViewModel((currentScreen as Screen.NewToolVersions).toolId)))
  }
}
