// Stand-in for the usage statistics library's build number, as the allow-list's build ranges use it.
package com.intellij.internal.statistic.eventLog

/**
 * A build such as `2.7.0.48109`, compared component by component.
 */
class EventLogBuild(private val components: List<Int>) : Comparable<EventLogBuild> {
    override fun compareTo(other: EventLogBuild): Int {
        for (i in 0 until maxOf(components.size, other.components.size)) {
            val compared = components.getOrElse(i) { 0 }.compareTo(other.components.getOrElse(i) { 0 })
            if (compared != 0) return compared
        }
        return 0
    }

    override fun equals(other: Any?): Boolean = other is EventLogBuild && compareTo(other) == 0

    override fun hashCode(): Int = components.dropLastWhile { it == 0 }.hashCode()

    override fun toString(): String = components.joinToString(".")

    companion object {
        /**
         * Null for a string that doesn't start with a number; parts after the numbers (such as
         * `-SNAPSHOT`) are left out.
         */
        fun fromString(build: String): EventLogBuild? {
            val components = build.trim().split('.').map { part -> part.takeWhile { it.isDigit() } }
                .takeWhile { it.isNotEmpty() }
                .map { it.toInt() }
            return if (components.isEmpty()) null else EventLogBuild(components)
        }
    }
}
