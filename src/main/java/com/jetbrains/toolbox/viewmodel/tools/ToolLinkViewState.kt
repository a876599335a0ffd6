/*
 * Describes one link shown for a tool: its kind, label and target URL.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.feed.ApplicationType

data class ToolLinkViewState(
  val toolId: ApplicationType,
  val type: String,
  val text: String,
  val url: String,
)
