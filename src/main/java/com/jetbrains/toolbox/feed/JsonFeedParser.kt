package com.jetbrains.toolbox.feed

import java.io.InputStream

class JsonFeedParser(init: JsonFeedParser.() -> Unit = {}) {
  var capabilities: Capabilities? = null
  var locationMapper: (FeedLocation) -> FeedLocation = { it }
  var osFilter: (String) -> Boolean = { true }
  var feedFilter: (RemoteFeedItem) -> Boolean = { true }
  var feedMapper: (RemoteFeedItem) -> RemoteFeedItem = { it }

  // Runs after the property initializers, so the configuration block overrides their defaults.
  init {
    init()
  }

  fun parse(stream: InputStream) = parseWholeFeed(stream, capabilities, locationMapper, osFilter, feedFilter, feedMapper)

  companion object {
    // A new parser on each access, so changing one never affects another.
    val default: JsonFeedParser
      get() = JsonFeedParser()
  }
}
