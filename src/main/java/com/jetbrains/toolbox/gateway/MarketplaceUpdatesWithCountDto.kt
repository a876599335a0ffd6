package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.gateway.pluginManagement.MarketplacePluginUpdateDto
import kotlinx.serialization.Serializable

/**
 * Container for update search results with total count.
 */
@Serializable
internal data class MarketplaceUpdatesWithCountDto(
    /** Total number of matching updates. */
    val total: Int,
    /** The returned plugin updates. */
    val updates: List<MarketplacePluginUpdateDto>
)
