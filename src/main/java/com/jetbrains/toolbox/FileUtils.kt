/*
 * Sets the rules for creating temporary paths, deleting paths in the background and discarding
 * leftovers that are not retained.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.Deferred
import okio.Path

interface FileUtils {
    fun createTempDirectory(prefix: String): Path

    fun newTempPath(prefix: String): Path

    fun getTempDirectory(name: String): Path

    fun asyncDelete(path: Path): Deferred<Boolean>

    fun retain(paths: Collection<Path>)
}
