/*
 * Holds a build string as an inline value that is serialized through
 * FeedInterningStringSerializer, and orders builds by the components produced by splitting on the
 * separators in versionRegex.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@Serializable
@JvmInline
value class BuildNumber(
    @Serializable(with = FeedInterningStringSerializer::class)
    private val value: String
) : Comparable<BuildNumber> {
    companion object {
        // Numeric components compare as numbers, everything else falls back to string order
        private val componentComparator: java.util.Comparator<String> =
            compareBy<String> { it.toIntOrNull() }
                .then(naturalOrder())

        val versionRegex = """[()._\-;:/,\s+~]""".toRegex()

        val ZERO = BuildNumber("0")
    }

    val components: List<String> get() = value.split(versionRegex)

    /**
     * Only dots split here, so 2023.1-EAP yields 2023, while 2023-1 yields the whole string.
     */
    val majorVersion: String get() = value.split('.').first()

    override fun compareTo(other: BuildNumber): Int {
        val c = components
        val oc = other.components
        val firstNonZero = c.asSequence()
            .zip(oc.asSequence(), componentComparator::compare)
            .find { it != 0 }
        // If every paired component ties, the build with more components is greater: 1.2 against
        // 1.2.3 gives 2 - 3, so 1.2 sorts first.
        return firstNonZero ?: (c.size - oc.size)
    }

    override fun toString(): String = value
}
