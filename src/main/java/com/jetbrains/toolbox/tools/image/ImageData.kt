/*
 * Holds raw image bytes with their type and a mask flag, and gives equality by value, comparing
 * the byte contents rather than the array identity.
 */
package com.jetbrains.toolbox.tools.image

import kotlinx.serialization.Serializable

@Serializable(with = ImageDataSerializer::class)
class ImageData(val content: ByteArray, val type: ImageType, val withMask: Boolean = true) {
  /**
   * The hash is computed once, on first use, so the content array must not change after that point
   * or equal instances could hash differently.
   */
  private val cachedHashCode: Int by lazy { 31 * content.contentHashCode() + type.hashCode() + withMask.hashCode() }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other?.javaClass != this.javaClass) return false
    other as ImageData

    return type == other.type && content.contentEquals(other.content) && withMask == other.withMask
  }

  override fun hashCode(): Int = cachedHashCode

  override fun toString(): String =
    "ImageData(type=$type, content.size=${content.size}, withMask={$withMask}, hashCode=$cachedHashCode)"
}
