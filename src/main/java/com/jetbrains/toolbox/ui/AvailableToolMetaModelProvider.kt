/*
 * Asks the environment view manager for an available-tool model flow. The flow is built from the
 * id and name of the current Screen.NewAvailableTool and uses the given UI coroutine scope.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

class AvailableToolMetaModelProvider(private val currentScreen: Screen,
                                    private val uiCoroutineScope: CoroutineScope) {

  @Composable
  operator fun invoke(envId: DevEnvironmentId, manager: EnvironmentViewManager): StateFlow<EnvironmentViewManager.ModelState<AvailableToolMetaViewModel>> {
    // This remember has no keys, so the manager is queried on first composition only. Later calls
    // with a different manager reuse that first flow.
    return remember {
      val screen = currentScreen as Screen.NewAvailableTool
      manager.getAvailableToolMetaView(screen.toolId, screen.toolName, uiCoroutineScope)
    }
  }
}
