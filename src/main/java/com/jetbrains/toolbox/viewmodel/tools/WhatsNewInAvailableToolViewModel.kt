/*
 * Exposes nullable UI state for a what's-new view of a tool not yet installed, with install and
 * per-channel cancellation actions.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.viewmodel.tools.impl.WhatsNewInAvailableToolUiState
import kotlinx.coroutines.flow.StateFlow

interface WhatsNewInAvailableToolViewModel {
  val state: StateFlow<WhatsNewInAvailableToolUiState?>

  fun install()
  fun cancelInstallation(channelId: ChannelId)
}
