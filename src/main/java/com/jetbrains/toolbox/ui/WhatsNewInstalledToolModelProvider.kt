/*
 * Supplies the What's New view model for an installed tool as a composable function object. It
 * asks the EnvironmentViewManager for a model-state flow built from the screen's channel id and
 * display-for-update flag, and passes along the UI coroutine scope.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

class WhatsNewInstalledToolModelProvider(
  private val currentScreen: Screen,
  private val uiCoroutineScope: CoroutineScope
) : @Composable (DevEnvironmentId, EnvironmentViewManager) -> StateFlow<EnvironmentViewManager.ModelState<WhatsNewInInstalledToolViewModel>> {
  @Composable
  override fun invoke(
    templateId: DevEnvironmentId,
    environmentViewManager: EnvironmentViewManager,
  ): StateFlow<EnvironmentViewManager.ModelState<WhatsNewInInstalledToolViewModel>> = remember {
    // Because remember has no keys, the first flow returned is kept for this call site across
    // recompositions, and templateId goes unused. The cast requires a WhatsNewInInstalledTool
    // screen and smart-casts currentScreen for displayForUpdate.
    environmentViewManager.getWhatsNewInInstalledToolViewModel(
      (currentScreen as Screen.WhatsNewInInstalledTool).channelId,
      currentScreen.displayForUpdate,
      uiCoroutineScope
    )
  }
}
