/*
 * Serializes an okio Path as its string form and parses that string back with toPath, so the path
 * travels as a single string value.
 */
package com.jetbrains.toolbox.common.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

import okio.Path
import okio.Path.Companion.toPath

object OkioPathSerializer : KSerializer<Path> {
  override val descriptor = buildClassSerialDescriptor("okio.Path")
  override fun deserialize(decoder: Decoder) = decoder.decodeString().toPath()
  override fun serialize(encoder: Encoder, value: Path) = encoder.encodeString(value.toString())
}
