/*
 * Converts kotlinx LocalDateTime to and from text via java.time's ISO_DATE_TIME formatter, encoded
 * as a primitive string.
 */
package com.jetbrains.toolbox.feed

import java.time.format.DateTimeFormatter
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.toJavaLocalDateTime
import kotlinx.datetime.toKotlinLocalDateTime
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object IsoLocalDateTimeSerializer : KSerializer<LocalDateTime> {
  override val descriptor: SerialDescriptor =
    PrimitiveSerialDescriptor("LocalDateTime", PrimitiveKind.STRING)

  override fun deserialize(decoder: Decoder): LocalDateTime {
    val s = decoder.decodeString()
    // ISO_DATE_TIME also accepts an offset or zone suffix, and LocalDateTime.from keeps only the
    // local fields, so "T10:15+01:00" gives 10:15 with the offset dropped, not applied.
    return java.time.LocalDateTime.from(
      DateTimeFormatter.ISO_DATE_TIME.parse(s)
    ).toKotlinLocalDateTime()
  }

  override fun serialize(encoder: Encoder, value: LocalDateTime) {
    val javaLocalDateTime = value.toJavaLocalDateTime()
    // A local value carries no offset, so the output has none; seconds are always written and the
    // fraction only when nonzero.
    val s = DateTimeFormatter.ISO_DATE_TIME.format(javaLocalDateTime)
    encoder.encodeString(s)
  }
}
