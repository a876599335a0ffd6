/*
 * Parses plugin origins case-insensitively, so "bundled" gives BUNDLED, while null, unrecognized
 * strings and "UNKNOWN" itself all give UNKNOWN.
 */
package com.jetbrains.toolbox.enterprise.notifications

enum class Origin(private val value: String) {
  MARKETPLACE("MARKETPLACE"),
  CORPORATE("CORPORATE"),
  BUNDLED("BUNDLED"),
  INTERNAL("INTERNAL"),
  UNKNOWN("UNKNOWN"),
  ;

  companion object {
    fun fromString(value: String?): Origin =
      when (value?.uppercase()) {
        "MARKETPLACE" -> MARKETPLACE
        "CORPORATE" -> CORPORATE
        "BUNDLED" -> BUNDLED
        "INTERNAL" -> INTERNAL
        else -> null
      } ?: UNKNOWN
  }
}
