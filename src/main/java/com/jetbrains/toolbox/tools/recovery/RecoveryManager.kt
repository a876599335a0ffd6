package com.jetbrains.toolbox.tools.recovery

import okio.Path

/**
 * Looks up state files left by unfinished installations; the tracker factory reuses a found file
 * instead of creating a new one.
 */
interface RecoveryManager {

    /**
     * Filters [paths] and returns a subset of them that should not be deleted. Search is performed in each path's
     * base directory to find paths that could belong to the same tool but could be unfinished updates.
     * Currently supported:
     *
     * - Partial installations (moving new version to tool location)
     * - One level deep backups (previous installation directory)
     */
    fun retain(paths: Collection<Path>): Set<Path>

    /**
     * Searches for a state file matching [path] and returns it if found, otherwise returns null.
     */
    fun getStateFile(path: Path): StateFile?

    companion object
}
