package com.jetbrains.toolbox.feed

import kotlinx.datetime.Instant

/**
 * Holds ParsedFeed's fields except originalLocation.
 */
internal data class ParsedFeedInternal(
  val cachedAt: Instant,
  val eTag: String?,
  val items: FeedV1Json,
)
