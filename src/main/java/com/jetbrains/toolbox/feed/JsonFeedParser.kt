/*
 * Decodes a JSON feed stream into FeedV1Json, dropping null entries and keeping only feed items
 * and patches that pass the OS filter and capability check. Feed items must also pass feedFilter
 * before feedMapper rewrites them. JsonFeedParser holds these filters and mappers as mutable
 * properties set by its init lambda, and hands them to parseWholeFeed on each parse call.
 */
package com.jetbrains.toolbox.feed

import java.io.InputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream

class JsonFeedParser(init: JsonFeedParser.() -> Unit = {}) {
  var capabilities: Capabilities? = null
  var locationMapper: (FeedLocation) -> FeedLocation = { it }
  var osFilter: (String) -> Boolean = { true }
  var feedFilter: (RemoteFeedItem) -> Boolean = { true }
  var feedMapper: (RemoteFeedItem) -> RemoteFeedItem = { it }

  init {
    // Runs the caller's block after the defaults above are set, so it can replace any of them.
    init()
  }

  fun parse(stream: InputStream) = parseWholeFeed(stream, capabilities, locationMapper, osFilter, feedFilter, feedMapper)

  companion object {
    // Each access builds a new parser with every default.
    val default: JsonFeedParser
      get() = JsonFeedParser()
  }
}

// Unknown keys are skipped and nulls for defaulted fields take the default, so feeds of newer
// versions still load.
private val json = Json {
    ignoreUnknownKeys = true
    coerceInputValues = true
}

fun parseWholeFeed(
    stream: InputStream,
    capabilities: Capabilities?,
    locationMapper: (FeedLocation) -> FeedLocation,
    osFilter: (os: String) -> Boolean,
    feedFilter: (item: RemoteFeedItem) -> Boolean,
    feedMapper: (item: RemoteFeedItem) -> RemoteFeedItem
): FeedV1Json {
    val safe = json.decodeFromStream<FeedV1SafeJson>(stream)

    // Duplicate property keys keep the last value, as associate does.
    return FeedV1Json(
        feedGenerationTime = safe.feedGenerationTime,
        includedFeeds = safe.includedFeeds.filterNotNull().map { locationMapper(it) },
        feedItems = safe.feedItems.asSequence()
            .filterNotNull()
            .filter { item ->
                osFilter(item.`package`.os.serialName)
                        && feedFilter(item)
                        && capabilities?.checkCompatibilityIssues(item.`package`.requirements ?: emptyMap()).isNullOrEmpty()
            }.map { item -> feedMapper(item) }
            .toList(),
        services = safe.services.filterNotNull(),
        plugins = safe.plugins.filterNotNull(),
        patches = safe.patches.filterNotNull().filter { patch ->
            osFilter(patch.os.serialName)
                    && capabilities?.checkCompatibilityIssues(patch.requirements ?: emptyMap()).isNullOrEmpty()
        },
        properties = FeedProperties(safe.properties?.associate { nvp -> nvp.key to nvp.value } ?: emptyMap()),
        poUrls = safe.i18n?.poUrls ?: emptyMap(),
        enterprisePluginHashes = safe.enterprisePluginHashes.mapKeys { PluginId(it.key) }
    )
}
