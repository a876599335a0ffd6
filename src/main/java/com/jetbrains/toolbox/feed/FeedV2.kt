/*
 * Serializable feed grouping sets of tools, services and plugins, plus sets of hash strings keyed
 * by PluginId.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

@Serializable
data class FeedV2(
    val tools: Set<Tool>,
    val services: Set<Service>,
    val plugins: Set<Plugin>,
    val enterprisePluginHashes: Map<PluginId, Set<String>>
)
