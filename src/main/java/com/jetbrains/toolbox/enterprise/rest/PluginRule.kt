/*
 * Models plugin rules as a closed set of serializable variants, each carrying an action;
 * kotlinx.serialization picks the variant by the serial name on each subclass.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface PluginRule {
    val action: PluginRuleAction

    @Serializable
    @SerialName("unknown")
    data object UnknownPluginRule : PluginRule {
        /**
         * Fixed value; the object has no constructor through which another could be supplied.
         */
        override val action: PluginRuleAction = PluginRuleAction.UNKNOWN
    }

    @Serializable
    @SerialName("all-plugins")
    data class AllPluginsRule(
        override val action: PluginRuleAction = PluginRuleAction.UNKNOWN
    ) : PluginRule

    @Serializable
    @SerialName("single-plugin")
    data class SinglePluginRule(
        override val action: PluginRuleAction = PluginRuleAction.UNKNOWN,
        val singlePluginTypeRule: SinglePluginTypeRule
    ) : PluginRule

    @Serializable
    @SerialName("vendor-plugins")
    data class VendorPluginRule(
        override val action: PluginRuleAction = PluginRuleAction.UNKNOWN,
        val vendor: Vendor
    ) : PluginRule

    @Serializable
    @SerialName("internal-repo")
    data class InternalPluginsRule(
        override val action: PluginRuleAction = PluginRuleAction.UNKNOWN
    ) : PluginRule
}
