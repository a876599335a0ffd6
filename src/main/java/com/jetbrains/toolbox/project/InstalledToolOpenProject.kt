/*
 * Launch method that carries its own id plus the ChannelId it is tied to.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.tools.model.ChannelId

data class InstalledToolOpenProject(
    override val id: LaunchMethodId,
    val channelId: ChannelId
) : LaunchMethod
