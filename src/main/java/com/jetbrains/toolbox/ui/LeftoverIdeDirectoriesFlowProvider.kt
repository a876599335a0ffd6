/*
 * Exposes the leftover IDE directories model from the app view manager as a state flow; the model
 * may be null.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import kotlinx.coroutines.flow.StateFlow

class LeftoverIdeDirectoriesFlowProvider(private val toolboxUi: ToolboxUi) {

  @Composable
  operator fun invoke(): StateFlow<LeftoverIDEDirectoriesViewModel?> {
    // This is called again on each recomposition.
    return SingleStateFlow(toolboxUi.toolboxAppViewManager.leftoverIDEDirectories())
  }
}
