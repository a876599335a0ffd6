package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.PluginId
import kotlinx.serialization.Serializable

/**
 * The information needed to install a plugin.
 */
@Serializable
data class PluginInstallDataV1(
    val url: String,
    val pluginId: PluginId,
    val version: BuildNumber? = null,
)
