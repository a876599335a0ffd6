/*
 * Wraps a byte count as a serializable inline value with binary-unit conversion, addition and
 * human-readable formatting.
 */
package com.jetbrains.toolbox.common.io

import com.jetbrains.toolbox.common.formatting.humanFileSize

import kotlin.jvm.JvmInline

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class FileSize(val bytes: Long) {

  val kibibytes: Long
    get() = bytes.div(1024)

  val isZero: Boolean
    get() = bytes == 0L

  operator fun plus(other: FileSize): FileSize = FileSize(other.bytes + bytes)

  override fun toString(): String {
    // Formats with a precision of zero.
    return this.toString(0)
  }

  fun toString(precision: Int): String {
    return bytes.humanFileSize(precision)
  }

  companion object {
    val ZERO = FileSize(0)
  }

}
