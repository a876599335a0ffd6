/*
 * Inline wrapper for a string, serialized via FeedInterningStringSerializer.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class DataUrl(@Serializable(FeedInterningStringSerializer::class) val value: String)
