/*
 * Answers queries about IntelliJ-based tools by turning installed tools and the catalog of
 * available builds into UniversalIntellijToolBuildDescriptor values, then keeping those that
 * satisfy every search rule. Installed tools come from the tool manager's model, but each
 * descriptor is built from the catalog's stable build with the installed version name and build
 * number swapped in. Available tools are every build of every version in the catalog. Each query
 * reads the current value of its StateFlow once, and tools without IntelliJ properties are
 * dropped.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolBuild
import kotlinx.coroutines.flow.StateFlow

class LocalIntellijToolBuildQuery(
    private val availableTools: StateFlow<AvailableTools>,
    private val toolManager: ToolManager
) : IntellijToolBuildQuery {

    private fun find(
        input: List<UniversalIntellijToolBuildDescriptor>,
        rules: Set<ToolSearchRule>
    ): List<UniversalIntellijToolBuildDescriptor> {
        // An empty rule set keeps every candidate, because all on an empty collection is true.
        return input.filter { build ->
            rules.all { it.match(build) }
        }
    }

    // Version name and build number fall back to the ones of this build when not given.
    private fun ToolBuild.toUniversalIdeaToolBuildDescriptor(
        versionName: String? = null,
        buildNumber: BuildNumber? = null
    ): UniversalIntellijToolBuildDescriptor? {

        // Yields null when the tool has no IntelliJ properties, so the callers' mapNotNull skips
        // such tools.
        return tool.intelliJProperties?.let {
            val installedVersionName = versionName ?: version.name
            val installedBuild = buildNumber ?: build.id

            UniversalIntellijToolBuildDescriptor(
                type = tool.applicationType,
                productCode = it.productCode.value,
                versionName = installedVersionName,
                buildNumber = installedBuild
            )

        }
    }


    override suspend fun findInstalledTools(rules: Set<ToolSearchRule>): List<UniversalIntellijToolBuildDescriptor> {

        val candidates =
            toolManager.model.value.entries.map { it.value }
                .map { it.tool }
                .filterIsInstance<InstalledTool>()
                .mapNotNull {

                    // An installed tool whose id is missing from the catalog, or whose entry has
                    // no stable build, gives null and is left out.
                    availableTools.value.tools[it.toolId]?.stableToolBuild?.toUniversalIdeaToolBuildDescriptor(
                        versionName = it.versionName,
                        buildNumber = it.buildNumber
                    )
                }

        return find(candidates, rules)
    }

    override suspend fun findAvailableTools(rules: Set<ToolSearchRule>): List<UniversalIntellijToolBuildDescriptor> {
        val candidates = availableTools.value
            .tools
            .map { it.value }.flatMap { toolWithVersions ->
                toolWithVersions.versions.flatMap { versionWithBuild ->
                    versionWithBuild.builds.mapNotNull { build ->

                        val toolBuild = ToolBuild(
                            tool = toolWithVersions.tool,
                            version = versionWithBuild.version,
                            build = build
                        )

                        toolBuild.toUniversalIdeaToolBuildDescriptor()
                    }
                }
            }

        return find(candidates, rules)
    }

    /**
     * Picks the match with the highest build number, or null when nothing matches.
     */
    override suspend fun findLatestAvailableTool(rules: Set<ToolSearchRule>): UniversalIntellijToolBuildDescriptor? =
        findAvailableTools(rules).maxByOrNull { it.buildNumber }

}
