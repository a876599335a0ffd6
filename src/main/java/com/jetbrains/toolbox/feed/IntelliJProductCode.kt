package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.Serializable

/**
 * The product code that an IntelliJ-based build writes first in its build.txt (such as "IU").
 */
@JvmInline
@Serializable
value class IntelliJProductCode(@Serializable(with = FeedInterningStringSerializer::class) val value: String) {
  override fun toString() = value
}
