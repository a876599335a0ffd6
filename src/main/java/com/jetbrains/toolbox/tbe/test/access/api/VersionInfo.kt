/*
 * Holds a serializable version name with its quality name and quality order. Equality and hashing
 * are written by hand over all three fields, so instances with equal fields compare equal and hash
 * alike.
 */
package com.jetbrains.toolbox.tbe.test.access.api

import kotlinx.serialization.Serializable

@Serializable
class VersionInfo(
  val name: String,
  val qualityName: String,
  val qualityOrder: Int
) {
  override fun toString(): String {
    return "VersionInfo(name=$name, qualityName=$qualityName, qualityOrder=$qualityOrder)"
  }

  override fun hashCode(): Int {
    var result = name.hashCode()
    result = 31 * result + qualityName.hashCode()
    result = 31 * result + qualityOrder
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is VersionInfo) return false

    if (name != other.name) return false
    if (qualityName != other.qualityName) return false
    if (qualityOrder != other.qualityOrder) return false

    return true
  }
}
