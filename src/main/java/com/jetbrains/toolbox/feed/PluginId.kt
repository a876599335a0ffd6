/*
 * Wraps a plugin identifier string in an inline value class that serializes as the interned string
 * itself.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class PluginId(
    @Serializable(FeedInterningStringSerializer::class)
    val id: String
) {
    /**
     * Prints the bare id, with no wrapper.
     */
    override fun toString(): String = id
}
