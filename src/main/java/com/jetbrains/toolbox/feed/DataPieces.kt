@file:UseSerializers(FeedInterningStringSerializer::class)

package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.UseSerializers

/**
 * A missing quality falls back to the release quality.
 */
fun ApplicationQuality?.orDefault() = this ?: DefaultApplicationQuality

val DefaultApplicationQuality = ApplicationQuality(
  description = "",
  name = "Release",
  order = 0
)

/**
 * Development builds of the app: ranked below every feed quality.
 */
val DevToolboxQuality =
  ApplicationQuality(
    name = "Dev",
    order = Int.MAX_VALUE
  )
