/*
 * Pairs a feed's parsed items and source location with its private cache time and eTag.
 */
package com.jetbrains.toolbox.feed

import kotlinx.datetime.Instant

data class ParsedFeed(
  val originalLocation: FeedLocation,
  private val cachedAt: Instant,
  private val eTag: String?,
  val items: FeedV1Json,
)
