package com.jetbrains.toolbox.gateway

import kotlinx.serialization.Serializable

/**
 * Container for plugin search results with total count.
 */
@Serializable
data class MarketplacePluginsWithCountDto(
    /** Total number of matching plugins. */
    val total: Int,
    /** The returned plugins. */
    val plugins: List<MarketplacePluginDto>
)
