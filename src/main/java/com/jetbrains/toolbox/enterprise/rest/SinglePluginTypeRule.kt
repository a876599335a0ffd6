/*
 * Defines serializable rules for a single plugin as a sealed family, whose subtypes
 * kotlinx.serialization tells apart by their SerialName values.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface SinglePluginTypeRule {
    val pluginDefinition: PluginDefinition

    @Serializable
    @SerialName("bundled")
    data class BundledPluginTypeRule(override val pluginDefinition: PluginDefinition) : SinglePluginTypeRule

    @Serializable
    @SerialName("marketplace")
    data class MarketplacePluginTypeRule(
        override val pluginDefinition: PluginDefinition,
        val version: MarketplaceVersion
    ) : SinglePluginTypeRule

    /**
     * Both channel and version are nullable, so an internal-repository rule may leave out either
     * one.
     */
    @Serializable
    @SerialName("internal-repo")
    data class InternalRepositoryRule(
        override val pluginDefinition: PluginDefinition,
        val channel: Channel?,
        val version: InternalRepositoryVersion?
    ) : SinglePluginTypeRule

    /**
     * Reading pluginDefinition on this object throws NotImplementedError, so callers must detect
     * this case before accessing that property.
     */
    @Serializable
    @SerialName("unknown")
    data object UnknownPluginTypeRule : SinglePluginTypeRule {
        override val pluginDefinition: PluginDefinition
            get() = throw NotImplementedError("This property should not be accessed")
    }
}
