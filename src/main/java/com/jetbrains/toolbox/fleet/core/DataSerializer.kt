/*
 * Adapts a serializable data type D into a KSerializer for T: encoding converts T to D with
 * toData, and decoding reads D and converts it back with fromData.
 */
package com.jetbrains.toolbox.fleet.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Utility for serializing JVM class [T] with [D] acting as a serializable data
 */
abstract class DataSerializer<T : Any, D : Any>(
  private val dataSerializer: KSerializer<D>
) : KSerializer<T> {
  /**
   * Reusing the data descriptor gives T exactly the same serial shape as D.
   */
  override val descriptor: SerialDescriptor
    get() = dataSerializer.descriptor

  override fun deserialize(decoder: Decoder): T = fromData(dataSerializer.deserialize(decoder))

  override fun serialize(encoder: Encoder, value: T) = dataSerializer.serialize(encoder, toData(value))

  abstract fun fromData(data: D): T

  abstract fun toData(instance: T): D
}
