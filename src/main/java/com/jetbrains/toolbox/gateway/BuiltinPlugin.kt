package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.platform.image.ImageData

/**
 * A plugin that ships inside the app: its provider is the class named [className], loaded with the
 * app's own class loader.
 */
data class BuiltinPlugin(
    override val xmlId: PluginId,
    override val name: String,
    override val description: String,
    val version: BuildNumber,
    override val icon: ImageData?,
    val className: String,
    val backgroundColors: BackgroundColors = unknownBackgroundColors,
) : AvailablePlugin {
    override val installed: Boolean get() = true
    override val builtIn: Boolean get() = true
}
