/*
 * Carries the uninstall feedback prompt decoded from the feed: a URL, a message, and the labels
 * for its confirm and cancel choices.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All four strings are decoded with FeedInterningStringSerializer, and the two labels are read
 * from the snake_case keys confirm_text and cancel_text.
 */
@Serializable
data class UninstallFeedback(
  @Serializable(with = FeedInterningStringSerializer::class)
  val url: String,
  @Serializable(with = FeedInterningStringSerializer::class)
  val text: String,
  @Serializable(with = FeedInterningStringSerializer::class)
  @SerialName("confirm_text")
  val confirmText: String,
  @Serializable(with = FeedInterningStringSerializer::class)
  @SerialName("cancel_text")
  val cancelText: String
)
