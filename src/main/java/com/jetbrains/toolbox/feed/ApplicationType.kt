/*
 * Wraps a feed's application type string in an inline value class, interned when decoded.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class ApplicationType(
  @Serializable(with = FeedInterningStringSerializer::class)
  val value: String,
)
