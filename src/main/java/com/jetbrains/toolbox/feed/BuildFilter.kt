/*
 * Decides whether a build number is allowed, using a serializable set of build numbers.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.BuildNumber
import kotlinx.serialization.Serializable

@Serializable
data class BuildFilter(private val builds: Set<BuildNumber>? = null) {
    // Without a build set, every build matches.
    fun matches(build: BuildNumber): Boolean = builds?.contains(build) ?: true

    /**
     * If no set was given, this prints null.
     */
    override fun toString(): String = builds.toString()
}
