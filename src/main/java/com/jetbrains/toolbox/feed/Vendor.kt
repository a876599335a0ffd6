/*
 * Identifies a feed vendor by a required id and an optional name, both decoded through
 * FeedInterningStringSerializer.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.Serializable

@Serializable
data class Vendor(
  @Serializable(with = FeedInterningStringSerializer::class)
  val id: String,
  @Serializable(with = FeedInterningStringSerializer::class)
  val name: String = ""
)
