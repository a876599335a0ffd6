// Stand-in for the IDE platform's name matcher (not served by Maven Central): the members the
// project-list filter calls, matching a typed pattern against names and paths.
package com.intellij.psi.codeStyle

object NameUtil {
    enum class MatchingCaseSensitivity { NONE, FIRST_LETTER, ALL }

    /**
     * A leading "*" lets the pattern match anywhere; otherwise it must match at the start.
     */
    fun buildMatcher(pattern: String, sensitivity: MatchingCaseSensitivity): MinusculeMatcher =
        MinusculeMatcher(pattern.removePrefix("*"), anywhere = pattern.startsWith("*"), sensitivity)
}

/**
 * Matches a name when the pattern's letters occur in it in order, each run of them starting at a
 * word start (a capital, or a letter after a separator) or following the previous letter; a plain
 * substring always matches.
 */
class MinusculeMatcher internal constructor(
    private val pattern: String,
    private val anywhere: Boolean,
    private val sensitivity: NameUtil.MatchingCaseSensitivity,
) {
    fun matches(name: String): Boolean = matchingDegree(name) > 0

    /**
     * 0 when the name doesn't match; higher for a match at the start, at word starts and for a
     * closer fit.
     */
    fun matchingDegree(name: String): Int {
        if (pattern.isEmpty()) return 1
        val ignoreCase = sensitivity == NameUtil.MatchingCaseSensitivity.NONE
        val index = name.indexOf(pattern, ignoreCase = ignoreCase)
        if (index == 0) return 1000 + pattern.length * 10 - (name.length - pattern.length)
        if (index > 0 && anywhere) return 500 + (if (isWordStart(name, index)) 200 else 0) + pattern.length * 10 - index
        val humps = humpsMatch(name, ignoreCase) ?: return 0
        if (!anywhere && humps.first() != 0) return 0
        return 100 + pattern.length * 10 - humps.first()
    }

    private fun isWordStart(name: String, i: Int): Boolean =
        i == 0 || name[i].isUpperCase() && !name[i - 1].isUpperCase() || !name[i - 1].isLetterOrDigit()

    /**
     * The positions the pattern's letters take in the name, or null when they can't be placed.
     */
    private fun humpsMatch(name: String, ignoreCase: Boolean): List<Int>? {
        val positions = mutableListOf<Int>()
        var from = 0
        for ((k, c) in pattern.withIndex()) {
            val previous = positions.lastOrNull()
            val next = if (previous != null && previous + 1 < name.length && name[previous + 1].equals(c, ignoreCase) && k > 0) {
                previous + 1
            } else {
                (from until name.length).firstOrNull { name[it].equals(c, ignoreCase) && isWordStart(name, it) } ?: return null
            }
            positions += next
            from = next + 1
        }
        return positions
    }
}
