/*
 * Requests the available-versions model flow from the environment view manager, using the tool id
 * and name of the current Screen.NewToolVersions and the UI coroutine scope.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

class ToolVersionsModelProvider(private val currentScreen: Screen,
                                    private val uiCoroutineScope: CoroutineScope) {

  @Composable
  operator fun invoke(envId: DevEnvironmentId, environmentViewManager: EnvironmentViewManager): StateFlow<EnvironmentViewManager.ModelState<ToolVersionsViewModel>> {
    // A keyless remember calls the manager on first composition only.
    return remember {
      // The cast on the first argument smart-casts the private val currentScreen, so reading
      // toolName needs no second cast.
      environmentViewManager.getAvailableVersionView(
          (currentScreen as Screen.NewToolVersions).toolId,
          currentScreen.toolName,
          uiCoroutineScope)
    }
  }
}
