/*
 * Serializable holder that pairs a total count with a list of marketplace plugin records.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.gateway.MarketplacePluginDto
import kotlinx.serialization.Serializable

@Serializable
data class MarketplacePluginsWithCountDto(
  val total: Int,
  val plugins: List<MarketplacePluginDto>
)
