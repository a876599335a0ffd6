/*
 * Implements the byte codec on top of kotlinx.serialization, with one serializer per direction and
 * a format that defaults to a shared JSON configuration. At construction the format is turned into
 * a binary one, so all four encode and decode methods go through the same byte-array calls,
 * whatever format was passed in.
 */
package com.intellij.station.comms.common.api

import kotlinx.serialization.BinaryFormat
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialFormat
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.StringFormat
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule

class KotlinCodec<Request: Any, Response: Any>(
  private val requestSerializer: KSerializer<Request>,
  private val responseSerializer: KSerializer<Response>,
  private val format: SerialFormat = defaultJsonConfig
) : Codec<Request, Response> {

  /**
   * Only a Json format is labelled application/json; any other format, including a non-JSON string
   * format, is labelled application/octet-stream.
   */
  override val contentType: String = if (format is Json) {
    "application/json"
  } else {
    "application/octet-stream"
  }

  // String formats are wrapped so that all formats can be used as binary ones
  @OptIn(ExperimentalSerializationApi::class)
  private val effectiveFormat = if (format is BinaryFormat) {
    format
  } else if (format is StringFormat) {
    // The text goes to and from bytes through the standard library's UTF-8 string conversions.
    object : BinaryFormat {
      override val serializersModule: SerializersModule
        get() = format.serializersModule

      override fun <T> encodeToByteArray(
        serializer: SerializationStrategy<T>,
        value: T
      ): ByteArray = format.encodeToString(serializer, value).encodeToByteArray()

      override fun <T> decodeFromByteArray(
        deserializer: DeserializationStrategy<T>,
        bytes: ByteArray
      ): T = format.decodeFromString(deserializer, bytes.decodeToString())
    }
  } else {
    // A format that is neither binary nor string fails while the codec is being constructed, not
    // on first use.
    throw UnsupportedOperationException("Unknown serialization format $format")
  }

  @OptIn(ExperimentalSerializationApi::class)
  override fun encodeRequest(data: Request): ByteArray = effectiveFormat.encodeToByteArray(requestSerializer, data)

  @OptIn(ExperimentalSerializationApi::class)
  override fun decodeRequest(data: ByteArray): Request = effectiveFormat.decodeFromByteArray(requestSerializer, data)

  @OptIn(ExperimentalSerializationApi::class)
  override fun encodeResponse(data: Response): ByteArray = effectiveFormat.encodeToByteArray(responseSerializer, data)

  @OptIn(ExperimentalSerializationApi::class)
  override fun decodeResponse(data: ByteArray): Response = effectiveFormat.decodeFromByteArray(responseSerializer, data)
}
