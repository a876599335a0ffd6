/*
 * Holds a deserializable marketplace update record and converts it into the
 * MarketplacePluginUpdate model by copying its identity, date and version fields.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.gateway.MarketplaceCompatibilityRange

import com.jetbrains.toolbox.gateway.MarketplacePluginUpdate
import com.jetbrains.toolbox.gateway.PluginId
import kotlinx.serialization.Serializable

/**
 * Compatibility defaults to null, so input without that field still deserializes; toUpdate
 * discards it either way.
 */
@Serializable
internal data class MarketplacePluginUpdateDto(
    val id: String,
    val xmlId: PluginId,
    val pluginId: String,
    val cdate: Long,
    val version: String,
    val compatibility: MarketplaceCompatibilityRange? = null
) {
    /**
     * Drops compatibility.
     */
    fun toUpdate(): MarketplacePluginUpdate =
        MarketplacePluginUpdate(
            id = this.id,
            xmlId = this.xmlId,
            pluginId = this.pluginId,
            cdate = this.cdate,
            version = this.version,
        )
}
