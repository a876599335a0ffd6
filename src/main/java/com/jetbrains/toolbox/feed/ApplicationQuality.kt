/*
 * Decodes a release quality level from the feed, interning its text fields; ordering uses only
 * order_value.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApplicationQuality(

  @Serializable(with = FeedInterningStringSerializer::class)
  val description: String = "",

  @Serializable(with = FeedInterningStringSerializer::class)
  val name: String = "",

  @SerialName("order_value")
  val order: Int,

  @SerialName("avoid_better_qualities")
  val avoidBetterQualities: Boolean = false,
) : Comparable<ApplicationQuality> {

  /**
   * Two qualities with equal order values compare as 0 even when their names or flags differ.
   */
  override fun compareTo(other: ApplicationQuality): Int = order.compareTo(other.order)
}
