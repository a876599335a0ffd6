/*
 * Turns a project launch method into the row shown in a launch menu, covering three concrete kinds
 * and yielding null for any other kind.
 */
package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.project.InstalledToolOpenProject
import com.jetbrains.toolbox.project.LaunchMethod
import com.jetbrains.toolbox.project.RemoteToolLaunchMethod
import com.jetbrains.toolbox.project.UriLaunchMethod
import com.jetbrains.toolbox.tools.image.resolve
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.displayNameWithVersion

fun LaunchMethod.toViewState(toolManager: ToolManager): InstalledToolLaunchMethodViewState? {
    return when (this) {
        is InstalledToolOpenProject -> {
            // Reads the current tool manager model snapshot; a method whose channel is gone
            // returns null, so it is left out instead of shown without a tool.
            val channel = toolManager.model.value[channelId]
            if (channel != null) {
                val tool = channel.tool
                InstalledToolLaunchMethodViewState(
                    launchMethodId = id,
                    name = channel.channel.displayNameWithVersion(tool),
                    icon = tool.icon?.resolve(),
                    channelId = channelId
                )
            } else null
        }

        is RemoteToolLaunchMethod -> {
            // Remote methods carry their own name and icon, so no model lookup is needed, and the
            // remote channel id fills channelId.
            InstalledToolLaunchMethodViewState(
                launchMethodId = id,
                name = name,
                icon = icon?.resolve(),
                channelId = remoteChannelId
            )
        }

        is UriLaunchMethod -> {
            // The icon is passed on unresolved, and every URI method gets the same fixed channel
            // id "uri".
            InstalledToolLaunchMethodViewState(
                launchMethodId = id,
                name = name,
                icon = icon,
                channelId = ChannelId("uri")
            )
        }

        else -> null
    }
}
