/*
 * Holds stop-word lists for standard output and error, each string decoded via
 * FeedInterningStringSerializer and empty when absent.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.Serializable

@Serializable
data class PatchAssertsStopwords(
    val stdout: List<@Serializable(with = FeedInterningStringSerializer::class) String> = emptyList(),
    val stderr: List<@Serializable(with = FeedInterningStringSerializer::class) String> = emptyList(),
)
