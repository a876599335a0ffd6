/*
 * Encodes a kotlinx Instant as a bare long of seconds since the Unix epoch and rebuilds the
 * Instant from that long.
 */
package com.jetbrains.toolbox.common.serialization

import kotlinx.datetime.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object InstantAsEpochSecondsSerializer : KSerializer<Instant> {
  override val descriptor = PrimitiveSerialDescriptor(this::class.simpleName ?: "", PrimitiveKind.LONG)
  override fun deserialize(decoder: Decoder) = Instant.fromEpochSeconds(decoder.decodeLong())
  /**
   * epochSeconds drops the sub-second part, so an instant 1.5 s after the epoch is written as 1
   * and reads back as exactly 1 s after it.
   */
  override fun serialize(encoder: Encoder, value: Instant) = encoder.encodeLong(value.epochSeconds)
}
