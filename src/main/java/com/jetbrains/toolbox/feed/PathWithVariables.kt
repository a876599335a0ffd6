/*
 * Wraps a path string in a value class serialized as a single string via
 * FeedInterningStringSerializer.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class PathWithVariables(
    @Serializable(with = FeedInterningStringSerializer::class)
    val value: String
) {
    /**
     * Yields the bare path rather than the wrapper form.
     */
    override fun toString(): String = value
}
