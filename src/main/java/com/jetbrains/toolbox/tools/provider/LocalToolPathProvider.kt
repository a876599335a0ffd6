/*
 * Supplies additional paths, each with a depth, for scanning.
 */
package com.jetbrains.toolbox.tools.provider

interface LocalToolPathProvider {
    fun getPathsToScan(): List<PathToScan>
}
