/*
 * from walks the rule list once and sorts each rule into one of seven slots of the result. The
 * maps it fills are handed over behind read-only types, so the object is complete once built.
 * Unknown rule, type and version kinds are skipped without error.
 */
package com.jetbrains.toolbox.enterprise.plugins.disabled

import com.jetbrains.toolbox.enterprise.rest.InternalRepositoryVersion
import com.jetbrains.toolbox.enterprise.rest.MarketplaceVersion
import com.jetbrains.toolbox.enterprise.rest.PluginRule
import com.jetbrains.toolbox.enterprise.rest.PluginRuleAction
import com.jetbrains.toolbox.enterprise.rest.SinglePluginTypeRule

/**
 * An organisation's plugin rules indexed for lookup: per plugin id (with a version, or "ALL" for
 * every version; by channel for internal-repository plugins), per vendor name, and the defaults for
 * internal-repository plugins and for all plugins. A later rule for the same key wins.
 */
class CompiledPluginRules private constructor(
    val allPluginsAllowed: PluginRuleAction?,
    val corporatePluginsAllowed: PluginRuleAction?,
    val vendorPlugins: Map<String, PluginRuleAction>,
    val individualBundledPlugins: Map<String, PluginRuleAction>,
    val individualMarketplacePlugins: Map<String, Map<String, PluginRuleAction>>,
    val individualCorporatePluginsByVersion: Map<String, Map<String, PluginRuleAction>>,
    val individualCorporatePluginsByChannel: Map<String, Map<String?, PluginRuleAction>>,
) {
    companion object {
        private const val ALL = "ALL"

        /**
         * An empty list gives null defaults and empty maps.
         */
        fun from(rules: List<PluginRule>): CompiledPluginRules {
            var allPlugins: PluginRuleAction? = null
            var corporatePlugins: PluginRuleAction? = null
            val vendors = mutableMapOf<String, PluginRuleAction>()
            val bundled = mutableMapOf<String, PluginRuleAction>()
            val marketplace = mutableMapOf<String, MutableMap<String, PluginRuleAction>>()
            val corporateByVersion = mutableMapOf<String, MutableMap<String, PluginRuleAction>>()
            val corporateByChannel = mutableMapOf<String, MutableMap<String?, PluginRuleAction>>()
            // Plain assignment per key means that duplicates resolve to the last rule in list
            // order. For example, two AllPluginsRule entries with actions X then Y leave
            // allPluginsAllowed as Y.
            for (rule in rules) {
                when (rule) {
                    is PluginRule.AllPluginsRule -> allPlugins = rule.action
                    is PluginRule.InternalPluginsRule -> corporatePlugins = rule.action
                    is PluginRule.VendorPluginRule -> vendors[rule.vendor.name] = rule.action
                    is PluginRule.SinglePluginRule -> when (val type = rule.singlePluginTypeRule) {
                        is SinglePluginTypeRule.BundledPluginTypeRule -> bundled[type.pluginDefinition.id] = rule.action
                        is SinglePluginTypeRule.MarketplacePluginTypeRule -> {
                            // A custom marketplace version keys the plugin's inner map by its own
                            // string. The all and latest kinds share the key ALL, so such rules
                            // for one plugin overwrite each other. An unknown version gives null,
                            // and the rule is dropped without creating an entry for the plugin.
                            val version = when (val v = type.version) {
                                is MarketplaceVersion.CustomMarketplaceVersion -> v.version
                                MarketplaceVersion.AllMarketplaceVersion, MarketplaceVersion.LatestMarketplaceVersion -> ALL
                                MarketplaceVersion.UnknownMarketplaceVersion -> null
                            }
                            version?.let { marketplace.getOrPut(type.pluginDefinition.id) { mutableMapOf() }[it] = rule.action }
                        }
                        is SinglePluginTypeRule.InternalRepositoryRule -> {
                            val id = type.pluginDefinition.id
                            // A specific internal-repository version is keyed by its version's
                            // name, and an unknown version is dropped. Any other version kind is
                            // keyed by channel name when the rule names a channel; otherwise it
                            // goes under ALL in corporateByVersion.
                            when (val v = type.version) {
                                is InternalRepositoryVersion.SpecificInternalRepositoryVersion ->
                                    corporateByVersion.getOrPut(id) { mutableMapOf() }[v.version.name] = rule.action
                                InternalRepositoryVersion.UnknownInternalRepositoryVersion -> {}
                                else -> if (type.channel != null) {
                                    // getOrPut creates a plugin's inner map on its first rule, so
                                    // every plugin key present has at least one entry.
                                    corporateByChannel.getOrPut(id) { mutableMapOf() }[type.channel.name] = rule.action
                                } else {
                                    corporateByVersion.getOrPut(id) { mutableMapOf() }[ALL] = rule.action
                                }
                            }
                        }
                        SinglePluginTypeRule.UnknownPluginTypeRule -> {}
                    }
                    PluginRule.UnknownPluginRule -> {}
                }
            }
            return CompiledPluginRules(allPlugins, corporatePlugins, vendors, bundled, marketplace, corporateByVersion, corporateByChannel)
        }
    }
}
