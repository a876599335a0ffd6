/*
 * Represents a chosen marketplace version: either a specific version string, or one of the all,
 * latest or unknown markers.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized variants are told apart by their SerialName values, so changing one breaks reading
 * existing data.
 */
@Serializable
sealed interface MarketplaceVersion {
    @Serializable
    @SerialName("custom")
    data class CustomMarketplaceVersion(
        val version: String
    ) : MarketplaceVersion

    @Serializable
    @SerialName("all")
    data object AllMarketplaceVersion : MarketplaceVersion

    @Serializable
    @SerialName("latest")
    data object LatestMarketplaceVersion : MarketplaceVersion

    @Serializable
    @SerialName("unknown")
    data object UnknownMarketplaceVersion : MarketplaceVersion
}
