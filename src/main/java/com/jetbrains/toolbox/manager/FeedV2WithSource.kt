/*
 * An immutable feed snapshot: tools, services and plugins, the source they came from, and
 * per-plugin hash sets. Services and plugins are private, so only tools, source and hashes can be
 * read from outside.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.FeedSource
import com.jetbrains.toolbox.feed.Plugin
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.feed.Service
import com.jetbrains.toolbox.feed.Tool

data class FeedV2WithSource(
    val tools: Collection<Tool>,
    private val services: Collection<Service>,
    private val plugins: Collection<Plugin>,
    val source: FeedSource,
    val enterprisePluginHashes: Map<PluginId, Set<String>>,
)
