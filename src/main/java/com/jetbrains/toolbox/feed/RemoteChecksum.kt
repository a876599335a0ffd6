package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.Serializable

/**
 * An expected checksum of a download: the algorithm name (such as "sha-256") and its hex value.
 */
@Serializable
data class RemoteChecksum(
  @Serializable(with = FeedInterningStringSerializer::class) val alg: String,
  @Serializable(with = FeedInterningStringSerializer::class) val value: String,
)
