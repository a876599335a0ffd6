/*
 * Extension properties that find a channel's IntelliJ extension and choose config directories,
 * preferring a channel override over the tool's defaults.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.feed.DefaultConfigDirectories
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.ToolInstance

val Channel.intellij: IntelliJChannelExtension?
    get() = extensions.filterIsInstance<IntelliJChannelExtension>().firstOrNull()

val ToolInstance.currentDefaultConfigDirectories: DefaultConfigDirectories?
    get() = channel.intellij?.configDirectoriesOverride ?: tool.intellijExtension?.defaultConfigDirectories

/**
 * Only a ChannelState supplies the channel and tool used here; any other State yields null.
 */
val State.currentDefaultConfigDirectories: DefaultConfigDirectories?
    get() = if (this is ChannelState)
        channel.intellij?.configDirectoriesOverride ?: tool.intellijExtension?.defaultConfigDirectories
    else
        null

/**
 * The channel's ideDirectories are applied over the chosen defaults; the result is null when the
 * channel has no IntelliJ extension or no ideDirectories.
 */
val ChannelState.resolvedConfigDirectories: DefaultConfigDirectories?
    get() = channel.intellij?.ideDirectories?.override(currentDefaultConfigDirectories)
