/*
 * Holds a tool's overview content: an HTML description, its links and the best distribution. The
 * best version name is private, so outside code cannot read it directly.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.viewmodel.DistributionId

data class ToolOverviewViewState(
  val toolId: ApplicationType,
  val htmlDescription: String,
  val links: List<ToolLinkViewState>,
  private val bestVersionName: String,
  val bestDistribution: DistributionId,
)
