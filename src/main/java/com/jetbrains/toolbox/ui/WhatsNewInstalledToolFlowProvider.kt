/*
 * Fetches the installed tool's What's New view model directly from the toolbox UI's tool view
 * manager. It wraps the result in a SingleStateFlow that holds a Success state from the start.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel

import kotlinx.coroutines.flow.StateFlow

class WhatsNewInstalledToolFlowProvider(
  private val toolboxUi: ToolboxUi,
  private val currentScreen: Screen,
) : @Composable () -> StateFlow<EnvironmentViewManager.ModelState<WhatsNewInInstalledToolViewModel>> {
  @Composable
  override fun invoke(): StateFlow<EnvironmentViewManager.ModelState<WhatsNewInInstalledToolViewModel>> = SingleStateFlow(
    EnvironmentViewManager.ModelState.Success(
      toolboxUi.toolViewManager.getWhatsNewInInstalledToolViewModel(
        (currentScreen as Screen.WhatsNewInInstalledTool).channelId,
        currentScreen.displayForUpdate
      )
    )
  )
}
