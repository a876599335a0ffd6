package com.jetbrains.toolbox.feed

import kotlinx.datetime.Instant

/**
 * Descriptor for a cached feed.
 */
internal data class FeedDescriptor(
    val cachedAt: Instant,
    val feedGenerationTime: Instant?,
    val eTag: String,
)
