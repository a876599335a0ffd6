/*
 * Supplies the What's New view model for a tool that is available but not installed, as a
 * composable function object. It asks the EnvironmentViewManager for a model-state flow built from
 * the current screen's distribution id and tool name, running in the given UI coroutine scope.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

class WhatsNewAvailableToolModelProvider(
  private val currentScreen: Screen,
  private val uiCoroutineScope: CoroutineScope
) : @Composable (DevEnvironmentId, EnvironmentViewManager) -> StateFlow<EnvironmentViewManager.ModelState<WhatsNewInAvailableToolViewModel>> {
  @Composable
  override fun invoke(
    templateId: DevEnvironmentId,
    environmentViewManager: EnvironmentViewManager,
  ): StateFlow<EnvironmentViewManager.ModelState<WhatsNewInAvailableToolViewModel>> = remember {
    // remember has no keys, so the flow is built once and reused on recomposition, and templateId
    // is never read. The cast requires a WhatsNewInAvailableTool screen and lets toolName be read
    // without a second cast.
    environmentViewManager.getWhatsNewInAvailableToolViewModel(
      (currentScreen as Screen.WhatsNewInAvailableTool).distributionId,
      currentScreen.toolName,
      uiCoroutineScope
    )
  }
}
