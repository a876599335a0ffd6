/*
 * Fetches the what's-new model for the distribution id of the current
 * Screen.WhatsNewInAvailableTool from the tool view manager. It returns the model as a flow
 * already in the Success state.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel
import kotlinx.coroutines.flow.StateFlow

class WhatsNewAvailableToolFlowProvider(private val toolboxUi: ToolboxUi,
                                     private val currentScreen: Screen) {

  @Composable
  operator fun invoke(): StateFlow<EnvironmentViewManager.ModelState<WhatsNewInAvailableToolViewModel>> {
    // Nothing is remembered here, so each recomposition repeats the lookup. Any other kind of
    // screen makes the cast throw.
    return SingleStateFlow(EnvironmentViewManager.ModelState.Success(
        toolboxUi.toolViewManager.getWhatsNewInAvailableToolViewModel((currentScreen as Screen.WhatsNewInAvailableTool).distributionId)))
  }
}
