/*
 * Holds one string key paired with one string value, serializable with kotlinx.serialization.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

@Serializable
data class FeedV1SafeProperty(
    val key: String,
    val value: String,
)
