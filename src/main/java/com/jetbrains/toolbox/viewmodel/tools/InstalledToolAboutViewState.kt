/*
 * Carries what an About view shows for one installed tool: identity, name, icon, version and
 * build, links, whether other versions exist, and optional what's-new data.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.platform.image.ImageId
import com.jetbrains.toolbox.tools.model.ChannelId

data class InstalledToolAboutViewState(
    val toolId: ApplicationType,
    private val channelId: ChannelId,
    val toolName: String,
    val icon: ImageId?,
    val versionName: String,
    val buildNumber: BuildNumber,
    val links: List<ToolLinkViewState>,
    val otherVersionsAreAvailable: Boolean,
    val whatsNewInTool: InstalledToolViewState.WhatsNewInToolViewState?,
)
