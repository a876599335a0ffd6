/*
 * Refreshes a tool instance's icon from an icon file shipped in its installation directory.
 * onRefresh looks up candidate icon paths for the tool's build in the current AvailableTools
 * snapshot and resolves them against the channel's installation directory. It picks a path only
 * when that file's modification time has changed since the last check, which is kept per path in a
 * map shared across calls. The chosen file goes through the ImageManager, and the instance is
 * copied with the new icon. The instance is returned unchanged when no icon changed or the
 * conversion yields null.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.SideEffect
import com.jetbrains.toolbox.tools.model.ToolIconSideEffect
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.displayNameWithVersion

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Instant

import okio.FileSystem
import okio.Path

import org.tinylog.kotlin.Logger

internal class ToolIconRefresher(
    private val imageManager: ImageManager,
    private val fileSystem: FileSystem,
    private val availableTools: StateFlow<AvailableTools>,
) : ToolRefreshHandler {

    override val sideEffects: Collection<SideEffect> = listOf(ToolIconSideEffect)

    /**
     * Last seen modification time for each resolved icon path, kept across refreshes. Entries are
     * only added or overwritten here, never removed.
     */
    private val pathToLastModifiedMap = ConcurrentHashMap<Path, Instant>()

    override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance {
        // Candidates come from the catalog, not from scanning the directory; each catalog icon
        // path is resolved against this channel's installation directory.
        val pathToUpdate = iconPathsFromAvailableTools(toolInstance.tool.toolId, toolInstance.tool.buildNumber)
            .map { iconPath -> toolInstance.channel.installationDirectory.resolve(iconPath) }
            .let { iconPaths -> firstExistingIfUpdatedOrNull(iconPaths) }

        // Null covers both a missing icon file and an unchanged one, so an unmodified icon keeps
        // the tool's current icon without converting it again.
        if (pathToUpdate == null) {
            Logger.trace("No bundled icon found for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
            return toolInstance
        }
        Logger.info("Using icon path '$pathToUpdate' for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")

        val icon = imageManager.convert(pathToUpdate)
        // A failed conversion leaves the instance as it was.
        if (icon == null) {
            Logger.warn("Couldn't process icon at path '$pathToUpdate'")
            return toolInstance
        }

        // Only the tool's icon changes; the channel and all other fields carry over through the
        // data-class copies.
        return toolInstance.copy(tool = toolInstance.tool.copy(icon = icon))
    }

    /**
     * Return the first existing path from [paths] if it has been modified since it was last
     * checked, otherwise `null`.
     */
    private fun firstExistingIfUpdatedOrNull(paths: Collection<Path>): Path? {
        // Only the first path that exists on disk is considered: once one is found, the method
        // returns it or null, and later paths are not checked even when that first one is
        // unchanged.
        paths.forEach { path ->
            Logger.trace("Checking icon at '$path'")
            val lastModified = fileSystem.metadataOrNull(path)?.lastModifiedAtMillis?.let { Instant.fromEpochMilliseconds(it) } ?: run {
                Logger.trace("Icon at '$path' doesn't exist, skipping")
                return@forEach
            }
            // put stores the new time and returns the old one in one step, and the old value is
            // null the first time a path is seen. For example, a first refresh at time 1000
            // returns the path, and a second refresh still at 1000 returns null.
            val previousLastModified = pathToLastModifiedMap.put(path, lastModified)
            return if (lastModified != previousLastModified) {
                Logger.debug("Using modified icon at '$path' (last modified $lastModified, previous last modified $previousLastModified)")
                path
            } else {
                Logger.trace("Not updating the icon at '$path' as it doesn't appear to have been modified")
                null
            }
        }
        return null
    }

    /**
     * Return the icon path of the build matching [buildNumber] if it has one, otherwise all icon
     * paths of the builds of [toolId] in [AvailableTools].
     */
    private fun iconPathsFromAvailableTools(
        toolId: ApplicationType,
        buildNumber: BuildNumber,
    ): Collection<Path> {
        // A tool absent from the snapshot yields no candidates, so onRefresh keeps its instance.
        val availableTools = availableTools.value.tools[toolId] ?: return emptySet()
        val all = hashSetOf<Path>()
        availableTools.versions.forEach { toolVersion ->
            toolVersion.builds.forEach { toolBuild ->
                val iconPath = toolBuild.iconPath ?: return@forEach
                all.add(iconPath)
                // A build with the matching id and an icon short-circuits to just that path:
                // builds A (icon a) and B (matching, icon b) give [b]. If the matching build has
                // no icon, scanning goes on and all paths are returned.
                if (toolBuild.id == buildNumber) return listOf(iconPath)
            }
        }
        // Being a hash set, this merges duplicate paths, and its iteration order is not the
        // catalog order.
        return all
    }
}
