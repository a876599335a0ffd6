package com.jetbrains.toolbox.feed

import kotlinx.datetime.Instant

/**
 * Visible only in this file; holds ParsedFeed's fields except originalLocation.
 */
private data class ParsedFeedInternal(
  val cachedAt: Instant,
  val eTag: String?,
  val items: FeedV1Json,
)
