/*
 * Keeps a concurrent map from directory to scan depth. At construction it is seeded with the
 * well-known user, system and additional install paths plus one fixed path, all at the default
 * depth. It is then kept up to date with the install directory from each settings value collected.
 * pathsToScan snapshots the map and appends every provider's entries without merging, so the same
 * path can appear twice.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.settings.SettingsManager
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import okio.Path
import okio.Path.Companion.toPath

@Suppress("UnstableApiUsage")
class LocalToolPathManagerImpl(
    private val pathProviders: List<LocalToolPathProvider>,
    settingsManager: SettingsManager,
    defaultLevels: Int = 1,
    wellKnownPaths: WellKnownPaths = StandardPaths,
    coroutineScope: CoroutineScope,
) : LocalToolPathManager {

    /**
     * Written both by the settings collector coroutine and by callers of addPathToScan and
     * removePathToScan, possibly from different threads.
     */
    private val paths = ConcurrentHashMap<Path, Int>()

    init {
        val initialPaths = listOf(wellKnownPaths.userInstallPath, wellKnownPaths.systemInstallPath) +
            wellKnownPaths.additionalSystemInstallPaths +
            "/mnt/space/system/ide".toPath()

        initialPaths.forEach {
            paths[it] = defaultLevels
        }

        // Keep the user-configured install location in the scan list
        coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
            settingsManager.settings.collect { settings ->
                settings.installDirectoryForTools?.let { installLocation ->
                    addPathToScan(installLocation.toPath(), defaultLevels)
                }
            }
        }
    }

    override val pathsToScan: List<PathToScan>
        get() {
            val fromPaths = paths.map { (path, levels) ->
                PathToScan(path, levels)
            }

            val fromProviders = pathProviders.flatMap { pathProvider ->
                pathProvider.getPathsToScan()
            }

            return fromPaths + fromProviders
        }

    override fun addPathToScan(path: Path, levels: Int) {
        // Keeps the deeper of the old and new depths: an entry at 1 updated with 3 becomes 3, and
        // updated with 0 stays 1; an absent path compares against -1, so 0 is stored as given.
        paths.compute(path) { _, prevLevels ->
            max(levels, prevLevels ?: -1)
        }
    }

    override fun removePathToScan(path: Path) {
        // A path re-added by the settings collector returns on the next settings emission.
        paths.remove(path)
    }
}
