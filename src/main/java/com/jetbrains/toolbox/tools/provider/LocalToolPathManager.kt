package com.jetbrains.toolbox.tools.provider

import okio.Path

interface LocalToolPathManager {

    fun addPathToScan(path: Path, pathType: Int)
    /**
     * Removal is keyed by path alone; no pathType is given.
     */
    fun removePathToScan(path: Path)

    fun getPathsToScan(): List<PathToScan>
}
