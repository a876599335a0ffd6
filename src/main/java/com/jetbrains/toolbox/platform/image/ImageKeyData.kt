/*
 * Identifies an image by a qualifier and a short name, printed as "qualifier:shortName". Equality
 * and hash both use exactly these two strings, so equal pairs match in maps and sets.
 */
package com.jetbrains.toolbox.platform.image

internal class ImageKeyData(val qualifier: String, val shortName: String) : ImageKey {
  override fun toString(): String {
    return "$qualifier:$shortName"
  }

  override fun hashCode(): Int {
    var result = qualifier.hashCode()
    result = 31 * result + shortName.hashCode()
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) {
      return true
    }
    
    return other is ImageKeyData && qualifier == other.qualifier && shortName == other.shortName
  }
}
