package com.jetbrains.toolbox.feed

/**
 * Provides the [FeedFilter] applied to a feed.
 */
interface FeedFilterProvider {
    /**
     * This suspends, while the preloaded-feed variant must answer synchronously.
     */
    suspend fun getFeedFilter(): FeedFilter?

    /**
     * @return the filter for a preloaded feed, or `null` if none is set.
     */
    fun getFeedFilterForPreloadedFeed(): FeedFilter? = null
}
