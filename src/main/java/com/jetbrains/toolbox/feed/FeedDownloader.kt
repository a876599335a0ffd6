package com.jetbrains.toolbox.feed

interface FeedDownloader {
    /**
     * speculative (also fetch the feeds of the previous update) defaults to false here;
     * downloadFeeds makes callers choose it explicitly.
     */
    suspend fun updateFeeds(feeds: Iterable<FeedLocation>, speculative: Boolean = false): ApplicationFeedDownloaderResult
    suspend fun downloadFeeds(feeds: Iterable<FeedLocation>, speculative: Boolean): UpdateFeedResult
}
