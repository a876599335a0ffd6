package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.clientExtension
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Resolves a path relative to the channel's installation directory if the path is not absolute.
 * If the path is already absolute, returns it as-is.
 *
 * @param channel The channel being worked on
 * @return The absolute path, either the original (if already absolute) or the path resolved relative to the installation directory
 */
private fun Path.addInstallationDirIfRelative(channel: Channel): Path {
    // An absolute path is kept as is and may point outside the installation directory. A relative
    // path is joined to it: with the directory /opt/t, the path bin/x gives /opt/t/bin/x.
    return if (this.isAbsolute) {
        this
    } else {
        channel.installationDirectory.resolve(this)
    }
}

/**
 * The effective launch command for a [ToolInstance].
 * It prioritizes the channel's own launch command override if set, otherwise falls back to the
 * tool's default launch command.
 * The resulting command is resolved against the channel's installation directory if it's relative.
 *
 * The computed path to the executable, or `null` if no launch command is defined.
 */
val ToolInstance.launchCommand: Path?
    get() {
        // The override wins whenever it is non-null. The tool default is used only when the
        // override is null.
        val launchCommand = channel.launchCommandOverride ?: tool.launchCommandDefault
        return launchCommand?.addInstallationDirIfRelative(channel)
    }

/**
 * The client launch command for a [ToolInstance], taken from the tool's client extension.
 * The resulting command is resolved against the channel's installation directory if it's relative.
 *
 * The computed path to the executable, or `null` if no client launch command is defined.
 */
val ToolInstance.clientLaunchCommand: Path?
    get() {
        // A missing client extension and a missing client command both give null. There is no
        // fallback to the regular launch command.
        val clientExtension = this.tool.clientExtension
        val clientLaunchCommand = clientExtension?.clientLaunchCommand
        return clientLaunchCommand?.addInstallationDirIfRelative(channel)
    }

/**
 * The effective launch command for a [ChannelState.HoldsInstalledTool] state.
 * It prioritizes the user-overridden launch command, falling back to the
 * default command if no override exists.
 * The resulting command is resolved against the channel's installation directory if it's relative.
 *
 * The computed path to the executable, or `null` if no launch command is defined.
 */
val ChannelState.HoldsInstalledTool.launchCommand: Path?
    get() {
        val launchCommandOverride = this.channel.launchCommandOverride
        val launchCommandDefault = this.tool.launchCommandDefault
        val launchCommand = launchCommandOverride ?: launchCommandDefault
        val result = launchCommand?.addInstallationDirIfRelative(this.channel)
        // The raw override and default are logged next to the resolved path, so a wrong launch
        // target can be traced to its source.
        Logger.trace("${tool.toolId}: launchCommandOverride=$launchCommandOverride, launchCommandDefault=$launchCommandDefault, result=$result")
        return result
    }

/**
 * The launch arguments for a [ChannelState.HoldsInstalledTool] state.
 *
 * It checks if the launch arguments from the [channel] settings are empty.
 * If they are, it falls back to use the default launch arguments from the [tool] object.
 */
val ChannelState.HoldsInstalledTool.launchArguments: List<String>
    get() = channel.launchArguments.ifEmpty { tool.launchArgumentsDefault }
