/*
 * Holds a snapshot of available tools keyed by application type, each with versions and their
 * builds, plus its source flag and timestamp. The two get operators find one build by type and
 * build number, optionally narrowed by version name, and wrap it as a ToolBuild. filter gathers
 * every build passing both predicates across matching and superseding tools. Nothing here changes
 * the map, so calls need no order.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

@Serializable
data class AvailableTools(
  val tools: Map<ApplicationType, ToolWithVersions>,
  val fromTbe: Boolean,
  @Serializable(InstantIso8601Serializer::class) val updatedAt: Instant,
) {
  operator fun get(toolId: ApplicationType, versionName: String, buildNumber: BuildNumber): ToolBuild? {
    val availableVersion = tools[toolId] ?: return null
    val versionWithBuilds = availableVersion.versions.firstOrNull { it.version.name == versionName } ?: return null
    val availableBuild = versionWithBuilds.builds.firstOrNull { it.id == buildNumber } ?: return null
    return ToolBuild(availableVersion.tool, versionWithBuilds.version, availableBuild)
  }

  /**
   * Scans versions in list order and returns the first build with a matching id, so a build number
   * listed under two versions resolves to the earlier one.
   */
  operator fun get(toolId: ApplicationType, buildNumber: BuildNumber): ToolBuild? {
    val availableVersion = tools[toolId] ?: return null
    for (versionWithBuilds in availableVersion.versions) {
      val availableBuild = versionWithBuilds.builds.firstOrNull { it.id == buildNumber }
      if (availableBuild != null) {
        return ToolBuild(availableVersion.tool, versionWithBuilds.version, availableBuild)
      }
    }
    return null
  }

  // Matches tools with the given type as well as tools that supersede it.
  fun filter(
    toolId: ApplicationType,
    versionFilter: (AvailableVersion) -> Boolean,
    buildFilter: (AvailableBuild) -> Boolean,
  ): Set<ToolBuild> {
    // Collecting into a hash set merges equal ToolBuild values reached through different tools.
    return tools.values.filter { it.tool.applicationType == toolId || it.tool.supersedes.any { sup -> sup.id == toolId } }
      .flatMap { availableVersion ->
        availableVersion.versions.filter { versionWithBuilds -> versionFilter(versionWithBuilds.version) }
          .flatMap { versionWithBuilds ->
            versionWithBuilds.builds.filter(buildFilter)
              .map { ToolBuild(availableVersion.tool, versionWithBuilds.version, it) }
          }
      }
      .toHashSet()

  }

  companion object {
    val empty: AvailableTools = AvailableTools(emptyMap(), false, Instant.DISTANT_PAST)
  }

  object Factory
}
