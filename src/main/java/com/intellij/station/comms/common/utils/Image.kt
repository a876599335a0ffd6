/*
 * Pairs image bytes with their ImageType as a serializable value whose equality, hash and text use
 * the byte array's content, not its identity.
 */
package com.intellij.station.comms.common.utils

import kotlinx.serialization.Serializable

@Serializable
class Image(
  private val type: ImageType,
  private val data: ByteArray,
) {

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as Image

    if (type != other.type) return false
    // Array == compares references, so two separate copies of the same bytes would otherwise count
    // as different images.
    if (!data.contentEquals(other.data)) return false

    return true
  }

  override fun hashCode(): Int {
    var result = type.hashCode()
    result = 31 * result + data.contentHashCode()
    return result
  }

  override fun toString(): String {
    return "Image(type=$type, data=${data.contentToString()})"
  }
}
