/*
 * Holds the display data for one version of a tool: build, release date, distribution, install and
 * idle flags, and optional live status and progress.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.progress.ActionProgressViewModel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.LocalDateTime

/**
 * status is a nullable flow whose current value may also be null.
 */
data class ToolVersionUiState(
  val toolId: ApplicationType,
  val toolName: String,
  val versionName: String,
  val released: LocalDateTime?,
  val buildNumber: BuildNumber,
  val distributionId: DistributionId,
  private val isDefault: Boolean,
  val isInstalled: Boolean,
  val isIdle: Boolean,
  val whatsNewAvailable: Boolean,
  val channelId: ChannelId?,
  val status: StateFlow<String?>?,
  val actionProgress: ActionProgressViewModel?
)
