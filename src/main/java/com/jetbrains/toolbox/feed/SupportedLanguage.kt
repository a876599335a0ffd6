package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A programming language that a tool supports, as listed in the feed.
 */
@Serializable
data class SupportedLanguage(
  @Serializable(with = FeedInterningStringSerializer::class) val id: String,
  @SerialName("display_name") @Serializable(with = FeedInterningStringSerializer::class) val displayName: String = id,
)
