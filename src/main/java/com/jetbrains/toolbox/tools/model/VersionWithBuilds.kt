/*
 * Pairs a version with its builds, exposing the build with the greatest id.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
data class VersionWithBuilds(val version: AvailableVersion, val builds: List<AvailableBuild>) {

    /**
     * Throws when builds is empty.
     */
    val latestBuild: AvailableBuild
        get() = builds.maxByOrNull { it.id }!!

    object Factory
}
