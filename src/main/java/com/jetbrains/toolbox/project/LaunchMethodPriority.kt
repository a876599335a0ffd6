/*
 * Orders launch-method priorities: the user flag decides first, then the declaration order of
 * Type, then the tie breaker. compareTo delegates to COMPARATOR, and maxOf uses the same ordering
 * to pick the higher priority.
 */
package com.jetbrains.toolbox.project

import kotlin.comparisons.compareBy
import kotlin.comparisons.maxOf
import kotlin.comparisons.thenBy
import kotlin.comparisons.thenByDescending

data class LaunchMethodPriority(
  val type: Type,
  val tieBreaker: Long,
  val specifiedByUser: Boolean = false,
) : Comparable<LaunchMethodPriority> {
  enum class Type {
    USED,

    SIMILAR_METHOD_USED,

    PROMOTED,

    DOMINATED_METHOD_USED,

    OTHER,
  }

  override fun compareTo(other: LaunchMethodPriority): Int {
    return COMPARATOR.compare(this, other)
  }

  /**
   * Returns this when other is null or the two tie; for example, (USED, 1) beats (OTHER, 9)
   * because Type is compared before tieBreaker.
   */
  infix fun maxOf(other: LaunchMethodPriority?): LaunchMethodPriority =
    other?.let { maxOf(this, it) } ?: this

  companion object {
    // User-specified first, then earlier Type entries rank higher, then the larger tie breaker
    val COMPARATOR: Comparator<LaunchMethodPriority> =
      compareBy<LaunchMethodPriority> { it.specifiedByUser }
        .thenByDescending { it.type }
        .thenBy { it.tieBreaker }
  }
}
