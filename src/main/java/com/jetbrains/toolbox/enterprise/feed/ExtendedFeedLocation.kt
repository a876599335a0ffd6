package com.jetbrains.toolbox.enterprise.feed

import kotlinx.serialization.Serializable

/**
 * Extended FeedLocation DTO for enterprise feeds that includes relativeUrl
 */
@Serializable
internal data class ExtendedFeedLocation(
    val url: String,
    val relativeUrl: String? = null,
)
