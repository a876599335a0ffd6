package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.tools.ToolInstallFooterViewState

/**
 * Represents the end user view of what's new release notes for available tool.
 */
data class WhatsNewInAvailableToolUiState(
  /**
   * Final name of the Tool shown in the UI.
   */
  val toolName: String,
  private val distributionId: DistributionId,
  private val channelId: ChannelId?,
  /**
   * Holds the release notes contained in this data structure.
   */
  val whatsNew: WhatsNew?,
  /**
   * Describes the properties of the UI element used to initiate the tool installation.
   */
  val footer: ToolInstallFooterViewState?
)
