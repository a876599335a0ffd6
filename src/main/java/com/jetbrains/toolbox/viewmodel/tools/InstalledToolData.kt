/*
 * Identifies one installed tool by channel, application type and build number, together with its
 * display name and version string.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.model.ChannelId

data class InstalledToolData(
    val channelId: ChannelId,
    val toolId: ApplicationType,
    val buildNumber: BuildNumber,
    val toolName: String,
    val toolVersion: String,
)
