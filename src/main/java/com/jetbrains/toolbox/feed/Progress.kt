/*
 * Holds a progress state from the feed as a visibility flag and a message.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.Serializable

/**
 * Missing keys decode as not visible with an empty message.
 */
@Serializable
data class Progress(
    private val visible: Boolean = false,
    @Serializable(with = FeedInterningStringSerializer::class)
    private val message: String = "",
)
