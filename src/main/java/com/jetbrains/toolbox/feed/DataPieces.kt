@file:UseSerializers(FeedInterningStringSerializer::class)

package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.UseSerializers

/**
 * A missing quality falls back to the release quality.
 */
fun ApplicationQuality?.orDefault() = this ?: DefaultApplicationQuality

val DefaultApplicationQuality = ApplicationQuality(
  iconUrl = "",
  short = "Release",
  pollingIntervalMs = 10000
)

/**
 * 1000 * 60 * 3 = 180000 ms, a three-minute polling interval.
 */
val DevToolboxQuality =
  ApplicationQuality(
    short = "Dev",
    pollingIntervalMs = 1000 * 60 * 3
  )
