package com.jetbrains.toolbox.feed

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import org.slf4j.LoggerFactory

/**
 * Decodes an element with [serializer], or gives null where that element doesn't decode, so that one
 * broken entry drops out instead of failing the whole feed (the lists it serves hold nullable elements).
 */
open class SafeSerializerWrapper<T>(private val serializer: KSerializer<T>) : KSerializer<T> {
  override val descriptor: SerialDescriptor = serializer.descriptor

  override fun serialize(encoder: Encoder, value: T) = serializer.serialize(encoder, value)

  @Suppress("UNCHECKED_CAST")
  override fun deserialize(decoder: Decoder): T {
    val jsonDecoder = decoder as? JsonDecoder ?: return serializer.deserialize(decoder)
    val element = jsonDecoder.decodeJsonElement()
    return try {
      jsonDecoder.json.decodeFromJsonElement(serializer, element)
    }
    catch (e: SerializationException) {
      LoggerFactory.getLogger(SafeSerializerWrapper::class.java).warn("Skipping a ${descriptor.serialName} that doesn't decode: ${e.message}")
      null as T
    }
    catch (e: IllegalArgumentException) {
      LoggerFactory.getLogger(SafeSerializerWrapper::class.java).warn("Skipping a ${descriptor.serialName} that doesn't decode: ${e.message}")
      null as T
    }
  }
}
