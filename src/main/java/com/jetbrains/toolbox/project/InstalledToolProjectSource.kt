/*
 * Holds a serializable project source tied to an installed tool: the last interaction time written
 * as ISO-8601 text, the tool type, an optional source file path and a channel id.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okio.Path

/**
 * The "installed-tool" serial name marks this subtype in polymorphic serialized output.
 */
@Serializable
@SerialName("installed-tool")
data class InstalledToolProjectSource(
  @Serializable(InstantIso8601Serializer::class)
  override val lastInteraction: Instant,
  override val toolId: ApplicationType,
  @Serializable(OkioPathSerializer::class)
  override val sourceFile: Path?,
  val channelId: ChannelId,
) : ManagedToolProjectSource
