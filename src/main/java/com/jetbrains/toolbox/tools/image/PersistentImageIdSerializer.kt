/*
 * Stores an image id as its plain id string. Every id written or read is also reported to the
 * shared tracked-id channel, so ids that pass through persistence can be observed elsewhere.
 */
package com.jetbrains.toolbox.tools.image

import com.jetbrains.toolbox.platform.image.ImageId
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

class PersistentImageIdSerializer() : KSerializer<ImageId> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("imageId", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: ImageId) {
        encoder.encodeString(value.id)
        // The channel is unbounded, so trySend never has to suspend and only fails if the channel
        // is closed. Its result is ignored both here and in deserialize.
        trackedImageIds.trySend(value)
    }

    override fun deserialize(decoder: Decoder): ImageId =
        ImageId(decoder.decodeString()).also { imageId ->
            trackedImageIds.trySend(imageId)
        }
}
