package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * What's new in a version or build: an HTML text, a link, or both.
 */
@Serializable
data class WhatsNew(
  @SerialName("full_html") @Serializable(with = FeedInterningStringSerializer::class) val fullHtml: String? = null,
  @Serializable(with = FeedInterningStringSerializer::class) val link: String? = null,
)
