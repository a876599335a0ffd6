package com.jetbrains.toolbox.platform.image

class ImageData(
  val bytes: ByteArray,
  val type: Type,
  /**
   * Whether tinting is allowed
   */
  val allowTint: Boolean = true // todo: subclasses or something else?
) {
  /**
   * Prints the byte count, not the bytes themselves.
   */
  override fun toString(): String {
    return "ImageData(type=$type, size=${bytes.size}, allowTint=$allowTint)"
  }

  enum class Type {
    SVG, PNG
  }
}
