/*
 * Declares the contract for a tool-versions view model: a state flow that observers collect for
 * the current UI state, and commands to install a distribution or cancel by channel id.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolVersionsUiState
import kotlinx.coroutines.flow.StateFlow

interface ToolVersionsViewModel {
  val state: StateFlow<ToolVersionsUiState>

  fun install(distributionId: DistributionId, toolName: String, isUnmanaged: Boolean)
  fun cancel(channelId: ChannelId)
}
