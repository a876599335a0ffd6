/*
 * Holds one feed's contents as a value with read-only properties, adding its own metadata and maps
 * to the FeedV1 members it overrides.
 */
package com.jetbrains.toolbox.feed

/**
 * Being a data class, equals, hashCode and copy work over all nine constructor properties.
 */
data class FeedV1Json(
    val feedGenerationTime: String,
    val includedFeeds: List<FeedLocation>,
    override val feedItems: List<RemoteFeedItem>,
    override val services: List<Service>,
    override val plugins: List<Plugin>,
    override val patches: List<RemotePatchItem>,
    val properties: FeedProperties,
    val poUrls: Map<String, String>,
    override val enterprisePluginHashes: Map<PluginId, List<String>>
) : FeedV1
