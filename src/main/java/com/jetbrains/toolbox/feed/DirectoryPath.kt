/*
 * Wraps one directory name, whose string is encoded and decoded through
 * FeedInterningStringSerializer.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.Serializable

@Serializable
data class DirectoryPath(
    @Serializable(with = FeedInterningStringSerializer::class)
    val name: String
)
