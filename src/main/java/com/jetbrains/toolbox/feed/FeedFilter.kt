/*
 * Serializable filter with optional allowed tools, required disallowed tools, optional feeds, and
 * fromTbe.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

@Serializable
data class FeedFilter(
  val allowedTools: ToolFilter?,

  val disallowedTools: ToolFilter,

  val feeds: Collection<FeedLocation>?,

  val fromTbe: Boolean,
)
