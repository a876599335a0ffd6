/*
 * Bundles what the tool-update footer shows: the what's-new details, install progress, and flags
 * that decide whether the progress and the link appear.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState

data class ToolUpdateFooterViewState(
  val whatsNewInTool: InstalledToolViewState.WhatsNewInToolViewState,
  val installProgress: InstallProgressViewState,
  val displayProgress: Boolean,
  val displayWhatsNewLink: Boolean,
)
