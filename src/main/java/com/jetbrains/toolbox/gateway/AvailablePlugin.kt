package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.platform.image.ImageData

/**
 * A plugin that can be offered for installation: one built into the app, or one from the
 * marketplace.
 */
interface AvailablePlugin {
    val xmlId: PluginId
    val name: String
    val description: String
    val icon: ImageData?
    val installed: Boolean
    val builtIn: Boolean
}
