package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.extensions.nullIfEmpty

/**
 * Stores two optional strings and joins or splits them with "|" so they can be kept as a single value.
 */
data class Strings(val string1: String? = null, val string2: String? = null) {

  companion object {
    fun split(joinedString: String): Strings {
      val strings = joinedString.split("|")
      // A part containing "|" yields over two pieces and cannot be split back.
      if (strings.size > 2) {
        throw IllegalArgumentException("Cannot handle $joinedString")
      }
      if (strings.size == 1) {
        return Strings(strings[0])
      }
      // Empty parts become null, so join(null, "b") = "|b" splits back to (null, "b").
      return Strings(strings[0].nullIfEmpty, strings[1].nullIfEmpty)
    }

    fun join(string1: String?, string2: String?): String? {
      if (string1 == null && string2 == null) {
        return null
      }
      return "${string1 ?: ""}|${string2 ?: ""}"
    }
  }

}
