/*
 * Pairs a list of marketplace plugins with a separate total count.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.gateway.MarketplacePlugin

data class MarketplacePluginsWithCount(val total: Int, val plugins: List<MarketplacePlugin>)
