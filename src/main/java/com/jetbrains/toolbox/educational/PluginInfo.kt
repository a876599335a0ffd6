/*
 * Holds a plugin's id, directory, minimum BuildNumber and channel, plus one fixed PluginId
 * constant.
 */
package com.jetbrains.toolbox.educational

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.PluginId

data class PluginInfo(
    val pluginId: PluginId,
    val pluginDir: String,
    val minRequiredVersion: BuildNumber,
    val channel: String
)

val JetBrainsAcademyPluginId = PluginId("com.jetbrains.edu")
