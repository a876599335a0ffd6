/*
 * Wraps the installed-tool model for the channel id of the current Screen.InstalledToolMeta in a
 * flow already in the Success state, taking the model straight from the tool view manager.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import kotlinx.coroutines.flow.StateFlow

class InstalledToolMetaFlowProvider(private val toolboxUi: ToolboxUi,
                                    private val currentScreen: Screen) {

  @Composable
  operator fun invoke(): StateFlow<EnvironmentViewManager.ModelState<InstalledToolMetaViewModel>> {
    // Nothing is remembered, so this is recomputed on every recomposition.
    return SingleStateFlow(EnvironmentViewManager.ModelState.Success(
        toolboxUi.toolViewManager.installedToolMeta((currentScreen as Screen.InstalledToolMeta).data.channelId)))
  }
}
