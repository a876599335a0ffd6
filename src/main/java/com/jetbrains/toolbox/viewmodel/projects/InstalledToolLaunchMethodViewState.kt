/*
 * A launch method tied to an installed tool; its channel id is private, so it counts only for
 * equality and copying.
 */
package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.platform.image.ImageData
import com.jetbrains.toolbox.project.LaunchMethodId
import com.jetbrains.toolbox.tools.model.ChannelId

data class InstalledToolLaunchMethodViewState(
  override val launchMethodId: LaunchMethodId,
  override val name: String,
  override val icon: ImageData?,
  private val channelId: ChannelId
) : LaunchMethodViewState
