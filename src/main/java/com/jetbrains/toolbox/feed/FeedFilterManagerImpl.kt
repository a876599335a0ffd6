/*
 * Narrows a downloaded feed result to items whose application type and build match the allowed
 * filter, if one is set, and do not match the disallowed filter; the result's other fields are
 * kept through copy.
 */
package com.jetbrains.toolbox.feed

class FeedFilterManagerImpl : FeedFilterManager {
    override suspend fun filter(updateFeeds: ApplicationFeedDownloaderResult, feedFilter: FeedFilter): ApplicationFeedDownloaderResult {
        // Both filters chain lazily on the sequence and run in one pass at toList.
        var filteredItems = updateFeeds.feedItems.asSequence()

        val allowedTools = feedFilter.allowedTools
        if (allowedTools != null) {
            filteredItems = filteredItems.filter { matches(it, allowedTools) }
        }

        val disallowedTools = feedFilter.disallowedTools
        if (!disallowedTools.isEmpty) {
            filteredItems = filteredItems.filterNot { matches(it, disallowedTools) }
        }

        return updateFeeds.copy(feedItems = filteredItems.toList())
    }

    private fun matches(item: RemoteFeedItem, toolFilter: ToolFilter) = toolFilter.matches(item.applicationType, item.build)
}
