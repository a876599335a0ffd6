/*
 * Gets the leftover IDE directories model flow from the environment view manager, using the UI
 * coroutine scope.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

class LeftoverIdeDirectoriesModelProvider(private val uiCoroutineScope: CoroutineScope) {

  @Composable
  operator fun invoke(envId: DevEnvironmentId, environmentViewManager: EnvironmentViewManager): StateFlow<LeftoverIDEDirectoriesViewModel?> {
    // Without keys, remember calls the manager only once per composition, so a different manager
    // passed later is ignored.
    return remember {
      environmentViewManager.getLeftoverIDEDirectoriesModel(uiCoroutineScope)
    }
  }
}
