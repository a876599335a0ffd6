/*
 * Pairs optional light and dark image IDs for a plugin's icons.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.platform.image.ImageId

data class MarketplacePluginIcons(
    val light: ImageId?,
    val dark: ImageId?,
)
