/*
 * Serializable record holding a feed file's name, its byte size and its remote checksums.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.Serializable

@Serializable
data class AssertChecksum(
    @Serializable(FeedInterningStringSerializer::class)
    val file: String,
    val size: Long,
    val checksums: List<RemoteChecksum>,
)
