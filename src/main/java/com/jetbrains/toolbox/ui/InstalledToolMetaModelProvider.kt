/*
 * Obtains an installed-tool model flow from the environment view manager, passing the whole data
 * of the current Screen.InstalledToolMeta and the UI coroutine scope.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

class InstalledToolMetaModelProvider(private val currentScreen: Screen,
                                    private val uiCoroutineScope: CoroutineScope) {

  @Composable
  operator fun invoke(envId: DevEnvironmentId, manager: EnvironmentViewManager): StateFlow<EnvironmentViewManager.ModelState<InstalledToolMetaViewModel>> {
    // A keyless remember keeps the first flow for the life of this composition. The cast throws if
    // the screen is not InstalledToolMeta.
    return remember {
      manager.getInstalledToolsMetaView((currentScreen as Screen.InstalledToolMeta).data, uiCoroutineScope)
    }
  }
}
