/*
 * Declares how to add and remove scan roots, each with a level count, and exposes the current
 * list.
 */
package com.jetbrains.toolbox.tools.provider

import okio.Path

interface LocalToolPathManager {

    fun addPathToScan(path: Path, levels: Int)
    fun removePathToScan(path: Path)

    val pathsToScan: List<PathToScan>
}
