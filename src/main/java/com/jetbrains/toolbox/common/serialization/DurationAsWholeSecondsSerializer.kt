/*
 * Encodes a Kotlin Duration as a bare long count of whole seconds and decodes that long back into
 * a Duration.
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

object DurationAsWholeSecondsSerializer : KSerializer<Duration> {
  override val descriptor = PrimitiveSerialDescriptor(this::class.simpleName ?: "", PrimitiveKind.LONG)
  override fun deserialize(decoder: Decoder) = decoder.decodeLong().toDuration(DurationUnit.SECONDS)
  /**
   * inWholeSeconds truncates toward zero, so 90.5 s is written as 90 and reads back as exactly 90
   * s; fractional seconds do not survive a round trip.
   */
  override fun serialize(encoder: Encoder, value: Duration) = encoder.encodeLong(value.inWholeSeconds)
}
