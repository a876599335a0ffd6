/*
 * Scans the parent of each data directory that an available product's feed builds name, under the
 * home path, for siblings named by the same letters plus a version, and groups them per product
 * and version. A sibling counts only when its metadata shows a directory last modified before now
 * minus leftoverGracePeriod, and when no tool in the tool manager's model lists it among its
 * current or extension default config paths. A parent that can't be listed reads as empty. Each
 * call rebuilds the map from the current values of the state flows.
 */
package com.jetbrains.toolbox.diskUsage

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.feed.DefaultConfigDirectories
import com.jetbrains.toolbox.getExpanded
import com.jetbrains.toolbox.intellij.currentDefaultConfigDirectories
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.InstalledTool
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import okio.FileSystem
import okio.Path

/**
 * Finds the data directories (config, caches, logs, plugins) that IntelliJ-based tools leave behind:
 * those of a product's other versions, beside the directories its feed builds name, that no
 * installed tool uses and that nothing has changed for longer than the grace period.
 */
internal class LeftoverIDEDirectoryProviderImpl(
    private val availableToolsProvider: StateFlow<AvailableTools>,
    private val toolManager: ToolManager,
    private val fileSystem: FileSystem,
    private val settings: StateFlow<SelfSettings>,
    private val clock: Clock,
    private val wellKnownPaths: WellKnownPaths,
) : LeftoverIDEDirectoryProvider {

    override fun getLeftoverIDEDirectoryPaths(): Map<LeftoverTool, Set<Path>> {
        // the directories an installed tool uses, its own or those its channel sets instead
        val inUse = toolManager.model.value.values
            .flatMap { listOfNotNull(it.currentDefaultConfigDirectories, (it.tool as? InstalledTool)?.intellijExtension?.defaultConfigDirectories) }
            .flatMap { it.paths() }.toSet()
        // A directory is a leftover only if it was last modified before this instant, so a longer
        // leftoverGracePeriod moves the cut-off back and leaves out more recently touched
        // directories.
        val changedSince = clock.now() - settings.value.internal.leftoverGracePeriod
        val leftovers = mutableMapOf<LeftoverTool, MutableSet<Path>>()
        for (toolWithVersions in availableToolsProvider.value.tools.values) {
            // a product keeps each version's directory beside the others': Product2024.1, Product2024.2 ...
            val locations = toolWithVersions.versions.asSequence()
                .flatMap { it.builds }
                .mapNotNull { it.intelliJProperties?.defaultConfigDirectories?.paths() }
                .flatten()
                .mapNotNull { path -> path.parent?.let { it to baseName(path.name) } }
                .filter { (parent, _) -> parent.isWithin(wellKnownPaths.home) }
                .toSet()
            for ((parent, baseName) in locations) {
                for (directory in fileSystem.listOrNull(parent).orEmpty()) {
                    // Example: a feed path ending in IntelliJIdea2024.1 gives the base name
                    // IntelliJIdea. The sibling IntelliJIdea2023.3 yields version 2023.3 and
                    // passes. IntelliJIdea itself leaves an empty rest, IntelliJIdeaCE2024.1
                    // leaves a rest that starts with a letter, and Other2024.1 leaves the name
                    // unchanged, so all three are skipped.
                    val version = directory.name.removePrefix(baseName)
                    if (version == directory.name || !versionRegex.matches(version)) continue
                    // A directory whose metadata or modification time can't be read fails
                    // unchangedSince and is kept out.
                    if (directory in inUse || !unchangedSince(directory, changedSince)) continue
                    val tool = LeftoverTool(toolWithVersions.tool.applicationType, toolWithVersions.tool.name, version)
                    leftovers.getOrPut(tool) { mutableSetOf() } += directory
                }
            }
        }
        return leftovers
    }

    private fun unchangedSince(directory: Path, instant: Instant): Boolean {
        val metadata = fileSystem.metadataOrNull(directory) ?: return false
        val lastModified = metadata.lastModifiedAtMillis?.let(Instant::fromEpochMilliseconds) ?: return false
        return metadata.isDirectory && lastModified < instant
    }

    private fun DefaultConfigDirectories.paths(): List<Path> =
        listOf(config, system, logs, plugins).filter { it.value.isNotEmpty() }.mapNotNull { it.getExpanded() }

    private fun Path.isWithin(directory: Path): Boolean =
        this == directory || generateSequence(parent) { it.parent }.any { it == directory }

    /**
     * PyCharmCE2024.1 gives PyCharmCE. A name that isn't letters followed by digits and dots, such
     * as Rider-2024, comes back whole.
     */
    private fun baseName(dataDirectoryName: String) =
        dataDirectoryNameRegex.matchEntire(dataDirectoryName)?.groupValues?.get(1) ?: dataDirectoryName

    private companion object {
        val dataDirectoryNameRegex = Regex("([a-zA-Z]+)[0-9.]+")
        val versionRegex = Regex("[0-9][0-9.]*")
    }
}
