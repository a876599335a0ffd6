/*
 * Merges the parsed feeds into one result. The items, services, plugins and patches from each
 * parsed feed are joined in the order of the input list, and duplicates are kept. The per-feed
 * maps are combined into single maps.
 */
package com.jetbrains.toolbox.feed

public data class ApplicationFeedDownloaderResult(
    val feedItems: List<RemoteFeedItem>,
    val services: List<Service>,
    val plugins: List<Plugin>,
    val patchItems: List<RemotePatchItem>,
    val poUrls: Map<String, String>,
    val success: Boolean,
    val enterprisePluginHashes: Map<PluginId, List<String>>,
) {
    internal object Factory {
        fun create(
            success: Boolean,
            parseResults: List<ParsedFeed>,
        ): ApplicationFeedDownloaderResult {
            val feedItems = parseResults.flatMap { it.items.feedItems }
            val services = parseResults.flatMap { it.items.services }
            val plugins = parseResults.flatMap { it.items.plugins }
            val patchItems = parseResults.flatMap { it.items.patches }
            // Map addition lets later feeds override earlier ones. If two feeds both map the same
            // key, the value from the last feed in parseResults is kept.
            val poUrls = parseResults.fold(emptyMap<String, String>()) { acc, it -> acc + it.items.poUrls }
            // Hash lists for the same plugin are concatenated across feeds rather than replaced.
            // For example, {P:[h1]} and {P:[h2]} become {P:[h1,h2]}.
            val enterprisePluginHashes = parseResults
                .flatMap { it.items.enterprisePluginHashes.entries }
                .groupBy({ it.key }, { it.value })
                .mapValues { it.value.flatten() }
            return ApplicationFeedDownloaderResult(
                feedItems, services, plugins,
                patchItems, poUrls, success,
                enterprisePluginHashes
            )
        }
    }
}
