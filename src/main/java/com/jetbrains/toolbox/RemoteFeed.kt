package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.FeedLocation
import com.jetbrains.toolbox.feed.FeedV1
import com.jetbrains.toolbox.feed.Plugin
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.RemotePatchItem
import com.jetbrains.toolbox.feed.Service

/**
 * The constructor is private, so instances come from companion functions such as empty().
 */
data class RemoteFeed private constructor(
    override val feedItems: List<RemoteFeedItem>,
    override val patches: List<RemotePatchItem>,
    override val services: List<Service>,
    override val plugins: List<Plugin>,
    val poUrls: Map<String, String>,
    val source: FeedSource,
    override val enterprisePluginHashes: Map<PluginId, List<String>>,
    val usedFeeds: List<FeedLocation>,
) : FeedV1 {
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
