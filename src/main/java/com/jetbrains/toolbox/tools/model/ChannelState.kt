@file:UseSerializers(OkioPathSerializer::class)

package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.UseSerializers

/**
 * Converts this State to ToolInstance if possible.
 *
 * ChannelStates whose tool is an [InstalledTool] are mapped to their ToolInstance.
 * Returns null otherwise.
 */
fun State.toToolInstanceOrNull(): ToolInstance? {
    // Any other State, or a ChannelState whose tool is not an InstalledTool, yields null instead
    // of failing.
    return when (this) {
        is ChannelState -> (this.tool as? InstalledTool)?.let { ToolInstance(this.channel, it) }
        else -> null
    }
}

/**
 * Converts this ChannelState to ToolInstance (with Installed tool).
 */
fun ChannelState.HoldsInstalledTool.toToolInstance(): ToolInstance =
    ToolInstance(this.channel, this.tool)
