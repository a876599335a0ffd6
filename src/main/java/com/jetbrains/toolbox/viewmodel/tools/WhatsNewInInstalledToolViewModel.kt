/*
 * Exposes nullable UI state for a what's-new view of an installed tool, with update, cancel and
 * skip actions.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.viewmodel.tools.impl.WhatsNewInInstalledToolUiState
import kotlinx.coroutines.flow.StateFlow

interface WhatsNewInInstalledToolViewModel {
  val state: StateFlow<WhatsNewInInstalledToolUiState?>

  fun update()
  fun cancelUpdate()
  fun skipUpdate()
}
