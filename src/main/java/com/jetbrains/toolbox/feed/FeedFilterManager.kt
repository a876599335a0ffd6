/*
 * Suspending contract that maps a downloader result and a FeedFilter to another result.
 */
package com.jetbrains.toolbox.feed

interface FeedFilterManager {
    suspend fun filter(result: ApplicationFeedDownloaderResult, feedFilter: FeedFilter): ApplicationFeedDownloaderResult
}
