/*
 * Theme value whose equality, hash and string form depend only on isDark, so two instances with
 * the same flag compare equal.
 */
package com.jetbrains.toolbox.platform.ui.theme

class ThemeData(override val isDark: Boolean) : Theme {
  override fun toString(): String = "ThemeData(isDark=$isDark)"

  override fun hashCode(): Int = isDark.hashCode()

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ThemeData) return false
    return isDark == other.isDark
  }
}
