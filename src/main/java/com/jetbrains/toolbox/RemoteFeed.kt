package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.FeedLocation
import com.jetbrains.toolbox.feed.FeedV1
import com.jetbrains.toolbox.feed.Plugin
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.RemotePatchItem
import com.jetbrains.toolbox.feed.Service

/**
 * The feed as last fetched: its entries, patches, services and plugins, the translations' URLs,
 * whether it came from the organisation's server, and the feed locations it was read from.
 */
data class RemoteFeed(
    override val feedItems: List<RemoteFeedItem>,
    val patchItems: List<RemotePatchItem>,
    override val services: List<Service>,
    override val plugins: List<Plugin>,
    val poUrls: Map<String, String>,
    val isFeedFromTbe: FeedSource,
    override val enterprisePluginHashes: Map<PluginId, List<String>>,
    val usedFeeds: List<FeedLocation>,
) : FeedV1 {
    override val patches: List<RemotePatchItem>
        get() = patchItems

    val source: FeedSource
        get() = isFeedFromTbe

    companion object {
        /**
         * Feed with every list and map empty, labelled with source "empty".
         */
        fun empty(): RemoteFeed = RemoteFeed(
            emptyList(), emptyList(), emptyList(),
            emptyList(), emptyMap(), FeedSource("empty"),
            emptyMap(), emptyList(),
        )
    }
}
