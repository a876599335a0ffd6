package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.common.serialization.DurationAsWholeMillisecondsSerializer
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Stored under a snake_case key as whole milliseconds; a missing key falls back to two minutes.
 */
@Serializable
data class IdeServicesSettings(

  /**
   * A timeout that we use when the IDE is requested to close.
   */
  @Serializable(DurationAsWholeMillisecondsSerializer::class)
  @SerialName("intellij_wait_for_close_timeout")
  val intellijWaitForCloseTimeout: Duration = 2.minutes,
)
