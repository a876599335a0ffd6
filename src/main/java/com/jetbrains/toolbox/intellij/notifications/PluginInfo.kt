/*
 * Serializable record pairing a plugin id with a plugin name that may be null.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.feed.PluginId
import kotlinx.serialization.Serializable

@Serializable
data class PluginInfo(
    val pluginId: PluginId,
    val pluginName: String?,
)
