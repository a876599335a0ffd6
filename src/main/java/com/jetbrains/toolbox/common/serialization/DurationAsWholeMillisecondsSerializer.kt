/*
 * Encodes a Kotlin Duration as a bare long count of milliseconds and decodes that long back into a
 * Duration.
 */
package com.jetbrains.toolbox.common.serialization

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object DurationAsWholeMillisecondsSerializer : KSerializer<Duration> {
  override val descriptor = PrimitiveSerialDescriptor(this::class.simpleName ?: "", PrimitiveKind.LONG)
  override fun deserialize(decoder: Decoder) = decoder.decodeLong().toDuration(DurationUnit.MILLISECONDS)
  /**
   * inWholeMilliseconds truncates toward zero, so 2.9 ms is written as 2 and reads back as 2 ms;
   * sub-millisecond precision is lost on a round trip.
   */
  override fun serialize(encoder: Encoder, value: Duration) = encoder.encodeLong(value.inWholeMilliseconds)
}
