package com.jetbrains.toolbox.feed

interface FeedDownloader {
    /**
     * ignoreETag defaults to false here; downloadFeeds makes callers choose it explicitly.
     */
    suspend fun updateFeeds(feeds: Iterable<FeedLocation>, ignoreETag: Boolean = false): ApplicationFeedDownloaderResult
    suspend fun downloadFeeds(feeds: Iterable<FeedLocation>, ignoreETag: Boolean): UpdateFeedResult
}
