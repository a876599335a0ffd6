package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.common.extensions.toUriOrNull
import java.net.URI
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializer for URIs that are missing a scheme.
 */
internal object PartialUriSerializer : KSerializer<URI> {
  override val descriptor: SerialDescriptor = buildClassSerialDescriptor("java.net.URI")

  override fun deserialize(decoder: Decoder): URI {
    val uriString = decoder.decodeString()
    // If the prefixed string still fails to parse, the !! throws and decoding fails.
    return uriString.toUriOrNull() ?: "ssh://$uriString".toUriOrNull()!!
  }

  override fun serialize(encoder: Encoder, value: URI) {
    encoder.encodeString(value.toString())
  }
}
