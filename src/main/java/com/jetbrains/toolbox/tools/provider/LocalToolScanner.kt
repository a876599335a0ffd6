/*
 * Scans a set of paths into a flow of updates, or probes one path, yielding null when nothing is
 * detected.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.DetectedToolInstance
import kotlinx.coroutines.flow.Flow
import okio.Path

interface LocalToolScanner {
    fun scan(pathsToScan: Collection<PathToScan>): Flow<DetectedToolUpdate>
    fun scanTool(path: Path): DetectedToolInstance?
}
