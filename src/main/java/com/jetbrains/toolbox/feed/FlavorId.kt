/*
 * Wraps a flavor name in an inline value class, serialized as a plain string through the interning
 * serializer.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * As a serializable value class, it is encoded as the bare string, not a nested object.
 */
@JvmInline
@Serializable
value class FlavorId(
    @Serializable(FeedInterningStringSerializer::class)
    val asString: String,
)
