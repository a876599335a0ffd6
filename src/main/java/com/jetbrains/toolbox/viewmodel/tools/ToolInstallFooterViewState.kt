/*
 * Carries what an install footer shows: the label text and the target distribution, plus a channel
 * and a progress state that may each be null.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.InstallProgressViewState

data class ToolInstallFooterViewState(
  val installText: String,
  val distributionId: DistributionId,
  val channelId: ChannelId?,
  val installProgress: InstallProgressViewState?,
)
