/*
 * Serializable holder that pairs a total count with a list of plugin update records.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import kotlinx.serialization.Serializable

@Serializable
internal data class MarketplaceUpdatesWithCountDto(
  val total: Int,
  val updates: List<MarketplacePluginUpdateDto>
)
