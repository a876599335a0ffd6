/*
 * Serializable plugin record that is converted into a MarketplacePlugin, with the icons supplied
 * separately.
 */
package com.jetbrains.toolbox.gateway

import kotlinx.serialization.Serializable

@Serializable
data class MarketplacePluginDto(
    val id: String,
    val xmlId: PluginId,
    val name: String,
    val description: String = "",
    val lastUpdateDate: Long,
    val icon: String? = null,
) {
    /**
     * The icon string is dropped here; icons come only from the argument, which may be null.
     */
    fun toMarketplacePlugin(icons: MarketplacePluginIcons?) = MarketplacePlugin(
        id,
        xmlId,
        name,
        description,
        lastUpdateDate,
        icons,
    )
}
