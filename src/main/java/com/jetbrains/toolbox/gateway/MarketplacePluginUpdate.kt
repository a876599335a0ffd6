/*
 * Plain record of a plugin update: identifiers, a Long cdate and version text.
 */
package com.jetbrains.toolbox.gateway

data class MarketplacePluginUpdate(
    val id: String,
    val xmlId: PluginId,
    val pluginId: String,
    val cdate: Long,
    val version: String
)
