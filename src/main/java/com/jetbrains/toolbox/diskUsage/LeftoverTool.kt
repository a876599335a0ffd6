/*
 * Serializable record of a tool, identified by its application type, with a display name and
 * version.
 */
package com.jetbrains.toolbox.diskUsage

import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable

@Serializable
data class LeftoverTool(
    val toolId: ApplicationType,
    val displayName: String,
    val version: String,
) {
    /**
     * Joins name and version with one space, e.g. "Foo" and "1.2" give "Foo 1.2".
     */
    val fullName: String
        get() = "$displayName $version"
}
