package com.jetbrains.toolbox.project.fleet

import com.jetbrains.toolbox.tools.model.ChannelId

/**
 * An editor that can open the workspaces: an installed channel, or (with no channel) the available
 * version named by [versionName].
 */
data class FleetSource(val channelId: ChannelId?, val versionName: String)
