package com.jetbrains.toolbox.project.intellij

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.model.ChannelId

/**
 * Represents a tool that supports recent projects.
 * - [Installed] contains the channel of an installed tool.
 * - [Available] contains the major version of a tool that is not installed.
 */
sealed interface RecentProjectsTool {
    /**
     * Declared on the sealed interface so callers can read the tool id without first checking
     * which variant they hold.
     */
    val toolId: ApplicationType

    data class Installed(override val toolId: ApplicationType, val channelId: ChannelId) : RecentProjectsTool
    data class Available(override val toolId: ApplicationType, val majorVersion: String) : RecentProjectsTool
}
