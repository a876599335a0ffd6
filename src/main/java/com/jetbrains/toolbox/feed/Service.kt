package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.Serializable

/**
 * A service that the feed offers on the Services tab. Only the id is required.
 */
@Serializable
data class Service(
  @Serializable(with = FeedInterningStringSerializer::class) val id: String,
  @Serializable(with = FeedInterningStringSerializer::class) val name: String = "",
  @Serializable(with = FeedInterningStringSerializer::class) val description: String = "",
  val productOverview: ProductOverview = ProductOverview(),
  val icon: DataUrl? = null,
)
