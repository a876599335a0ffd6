/*
 * Launch method bound to a tool on a remote channel, carrying the tool's application type, its
 * display name and an optional icon that may be null.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.platform.image.ImageId
import com.jetbrains.toolbox.tools.model.ChannelId

data class RemoteToolLaunchMethod(
    override val id: LaunchMethodId,
    val remoteChannelId: ChannelId,
    val toolId: ApplicationType,
    val name: String,
    val icon: ImageId?,
) : LaunchMethod
