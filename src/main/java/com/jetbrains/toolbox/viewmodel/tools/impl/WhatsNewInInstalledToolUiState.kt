package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.viewmodel.ToolUpdateFooterViewState

/**
 * Represents the end user view of what's new release notes for installed tool.
 */
data class WhatsNewInInstalledToolUiState(
  /**
   * Final name of the Tool shown in the UI.
   */
  val toolName: String,
  /**
   * Unique ID of the Tool.
   */
  val toolId: ApplicationType,
  /**
   * Build number of the Tool.
   */
  val build: BuildNumber,
  /**
   * Holds the release notes contained in this data structure.
   */
  val whatsNew: WhatsNew?,
  /**
   * Describes the properties of the UI element used to initiate the tool update.
   */
  val footer: ToolUpdateFooterViewState?,
  /**
   * If true, this view can show the footer; if false, it does not.
   */
  val displayFooter: Boolean
)
