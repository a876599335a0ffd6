/*
 * Serializes image data by passing all encoding and decoding to the image manager's serializer, so
 * the serialized form is whatever that serializer defines.
 */
package com.jetbrains.toolbox.tools.image

import com.jetbrains.toolbox.platform.image.ImageData
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

class ImageDataSerializer : KSerializer<ImageData> {
  // Resolved on each access so the image manager's current serializer is used
  private val delegateSerializer: KSerializer<ImageData>
    get() = ImageManager.INSTANCE?.serializer ?: error("No image manager")
  /**
   * The descriptor is also taken from the delegate, so describing, encoding and decoding all fail
   * with an error while no image manager instance exists.
   */
  override val descriptor: SerialDescriptor
    get() = delegateSerializer.descriptor

  override fun deserialize(decoder: Decoder): ImageData {
    return decoder.decodeSerializableValue(delegateSerializer)
  }

  override fun serialize(encoder: Encoder, value: ImageData) {
    encoder.encodeSerializableValue(delegateSerializer, value)
  }
}
