package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.BuildNumber
import kotlinx.serialization.Serializable

/**
 * A tool together with its available versions and patches.
 */
@Serializable
data class ToolWithVersions(
    val tool: AvailableTool,
    val versions: List<VersionWithBuilds>,
    val patches: Set<ToolPatch>
) {
    /**
     * A map of patches grouped by the 'from' build number.
     *
     * This property organizes the patches into a map where the key is the build number 'from'
     * and the value is a list of patches that start from that build number.
     * It simplifies the retrieval of patches that can be applied from a specific build.
     *
     * @return A map where the key is [BuildNumber] and the value is a list of [ToolPatch] objects.
     */
    val patchesGroupedByFrom: Map<BuildNumber, List<ToolPatch>> by lazy {
        // A build with no outgoing patches has no key here, so lookups return null rather than an
        // empty list.
        patches.groupBy { it.buildNumberFrom }
    }

    /**
     * Represents the stable version with build information for the tool.
     *
     * This property identifies the version with the lowest quality order
     * and selects the latest build for that version.
     *
     * @return A [VersionWithBuilds] object representing the stable version and its latest build.
     */
    val stableVersionWithBuilds: VersionWithBuilds by lazy {
        // Lower order means more stable. minOf throws when versions is empty, so first access
        // fails in that case.
        val stableOrder = versions.minOf {
            it.version.quality.order
        }
        // Among versions sharing that order, the highest latest build id wins: ids 5 and 7 pick 7.
        // The !! cannot fail, as the minimum came from an existing element.
        versions.filter {
            it.version.quality.order == stableOrder
        }.maxByOrNull { it.latestBuild.id }!!
    }

    /**
     * Represents the stable build of the tool.
     *
     * This property provides a convenient reference to the stable build, avoiding the need to
     * recreate the [ToolBuild] object on each invocation.
     *
     * @return A [ToolBuild] object representing the stable version of the tool along with its latest build.
     */
    val stableToolBuild: ToolBuild by lazy {
        ToolBuild(
            tool,
            stableVersionWithBuilds.version,
            stableVersionWithBuilds.latestBuild
        )
    }

    object Factory
}
