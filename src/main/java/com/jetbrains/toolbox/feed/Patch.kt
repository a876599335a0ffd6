package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.Serializable

/**
 * A patch in the v2 feed: updates an installed build to another without a full download.
 */
@Serializable
data class Patch(
  val buildNumberFrom: BuildNumber,
  val buildNumberTo: BuildNumber,
  val type: PatchFormat = PatchFormat.Unknown,
  @Serializable(FeedInterningStringSerializer::class) val downloadUrl: String,
  val downloadSize: Long,
  val checksums: List<RemoteChecksum>,
  val auth: Authenticator? = null,
  val command: List<@Serializable(FeedInterningStringSerializer::class) String> = emptyList(),
  val asserts: PatchAsserts? = null,
)
