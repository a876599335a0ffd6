/*
 * Encodes ImageData as a three-field structure whose bytes travel as a Base64 string. It writes
 * type and allowTint only when they differ from their defaults of SVG and true. deserialize reads
 * fields in whatever order the decoder yields them and falls back to those same defaults for any
 * that are absent.
 */
package com.jetbrains.toolbox.platform.image

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object ImageDataSerializer : KSerializer<ImageData> {
  override val descriptor: SerialDescriptor = buildClassSerialDescriptor("imageData") {
    element<ImageData.Type>("type")
    element<String>("bytes")
    element<Boolean>("allowTint")
  }

  @OptIn(ExperimentalEncodingApi::class)
  override fun serialize(encoder: Encoder, value: ImageData) {
    val structureEncoder = encoder.beginStructure(descriptor)
    if (value.type != ImageData.Type.SVG) {
      // The type is written as the enum ordinal, so PNG goes out as 1. Reordering Type would
      // change what stored data means.
      structureEncoder.encodeIntElement(descriptor, 0, value.type.ordinal)
    }
    structureEncoder.encodeStringElement(descriptor, 1, Base64.encode(value.bytes))
    if (!value.allowTint) {
      structureEncoder.encodeBooleanElement(descriptor, 2, false)
    }
    structureEncoder.endStructure(descriptor)
  }

  @OptIn(ExperimentalEncodingApi::class)
  override fun deserialize(decoder: Decoder): ImageData {
    val structureDecoder = decoder.beginStructure(descriptor)

    var type = ImageData.Type.SVG
    var bytes: ByteArray? = null
    var allowTint = true
    loop@ while (true) {
      when (val i = structureDecoder.decodeElementIndex(descriptor)) {
        -1 -> break@loop
        0 -> type = ImageData.Type.entries[structureDecoder.decodeIntElement(descriptor, 0)]
        1 -> bytes = Base64.decode(structureDecoder.decodeStringElement(descriptor, 1))
        2 -> allowTint = structureDecoder.decodeBooleanElement(descriptor, 2)
        else -> throw SerializationException("Unknown index $i")
      }
    }

    structureDecoder.endStructure(descriptor)

    // Only bytes are required, so a structure with just type and allowTint fails here.
    return ImageData(bytes = bytes ?: throw SerializationException("Missing content"), type = type, allowTint = allowTint)
  }
}
