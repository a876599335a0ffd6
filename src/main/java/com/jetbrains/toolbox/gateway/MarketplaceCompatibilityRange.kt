/*
 * Holds a Marketplace build range as numeric bounds and tests whether a version string falls
 * within it.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.gateway.pluginManagement.MarketplacePluginFetcher

import kotlinx.serialization.Serializable

@Serializable
internal data class MarketplaceCompatibilityRange(
    val gte: Long? = null,
    val lte: Long? = null
) {
    fun contains(version: String): Boolean {
        val buildNumber = MarketplacePluginFetcher.convertSemverToLong(BuildNumber(version))
        // A missing upper bound leaves the range open above; otherwise both ends are inclusive.
        return if (lte == null) buildNumber >= gte!! else buildNumber in gte!!..lte
    }

    /**
     * Builds the bounds from version strings, converting each the same way contains does.
     */
    @Suppress("unused")
    private constructor(from: String, to: String?) : this(
        MarketplacePluginFetcher.convertSemverToLong(BuildNumber(from)),
        to?.let { MarketplacePluginFetcher.convertSemverToLong(BuildNumber(it)) }
    )
}
