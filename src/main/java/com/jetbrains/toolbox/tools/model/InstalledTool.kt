package com.jetbrains.toolbox.tools.model

// The extension forms take other JVM names, as they would clash with the two-argument forms.

const val CHANNEL_HISTORY_LIMIT = 10

/**
 * The channel's custom name, or the tool name if the channel has none
 */
fun displayNameWithoutVersion(channel: Channel, tool: EphemeralTool): String =
    channel.customName ?: tool.toolName

/**
 * The channel's custom name, or the tool name followed by its version name if the channel has none
 */
fun displayNameWithVersion(channel: Channel, tool: EphemeralTool): String =
    channel.customName ?: "${tool.toolName} ${tool.versionName}"

/**
 * The channel's custom name, or the tool name followed by its version name if the channel has none
 */
@JvmName("channelDisplayNameWithVersion")
fun Channel.displayNameWithVersion(tool: EphemeralTool): String = displayNameWithVersion(this, tool)

/**
 * The channel's custom name, or the tool name if the channel has none
 */
@JvmName("channelDisplayNameWithoutVersion")
fun Channel.displayNameWithoutVersion(tool: EphemeralTool): String = displayNameWithoutVersion(this, tool)
