/*
 * Describes one patch entry from a feed, mapping JSON keys such as application_id, from_build and
 * to_build onto typed fields through kotlinx.serialization.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Fields with defaults may be left out of the JSON: a missing type becomes PatchFormat.Unknown,
 * and requirements values stay as raw JsonElement trees.
 */
@Serializable
data class RemotePatchItem(
  @SerialName("application_id") val applicationType: ApplicationType,
  @SerialName("from_build") val buildFrom: BuildNumber,
  @SerialName("to_build") val buildTo: BuildNumber,
  val os: RemoteOs,
  val type: PatchFormat = PatchFormat.Unknown,
  @Serializable(FeedInterningStringSerializer::class) val url: String,
  val size: Long,
  val checksums: List<RemoteChecksum>,
  val auth: Authenticator? = null,
  val command: List<@Serializable(FeedInterningStringSerializer::class) String> = emptyList(),
  val asserts: PatchAsserts? = null,
  val requirements: Map<@Serializable(FeedInterningStringSerializer::class) String, JsonElement>? = null,
)
