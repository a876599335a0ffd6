/*
 * Implements FileUtils on an okio FileSystem rooted at one temporary directory. At construction it
 * records the entries already in that directory as leftovers. The first call to retain deletes, in
 * the background, every leftover not in the given collection and then clears the list, so later
 * calls delete nothing. Deletions run as coroutines in the supplied scope and report overall
 * success as a Boolean.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.common.io.forceDeleteRecursively
import com.jetbrains.toolbox.common.io.getTempDirectory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

class FileUtilsImpl(internal val tempDirectory: Path,
                    internal val fileSystem: FileSystem,
                    private val coroutineScope: CoroutineScope
) : FileUtils {
    /**
     * If the directory does not exist or cannot be listed, there are no leftovers.
     */
    private var leftovers: List<Path> = fileSystem.listOrNull(tempDirectory) ?: emptyList()

    override fun createTempDirectory(prefix: String): Path {
        val directory = newTempPath(prefix)
        fileSystem.createDirectories(directory)
        return directory
    }

    override fun newTempPath(prefix: String): Path = fileSystem.getTempDirectory(tempDirectory, prefix)

    override fun getTempDirectory(name: String): Path = tempDirectory.resolve(name)

    override fun asyncDelete(path: Path): Deferred<Boolean> {
        return asyncDelete(listOf(path))
    }

    private fun asyncDelete(paths: List<Path>): Deferred<Boolean> {
        return coroutineScope.async {
            // The fold uses a non-short-circuit and, so every path is attempted even after a
            // failure; the result is true only if all deletions succeed, and an empty list yields
            // true.
            return@async paths.fold(true) { result, path ->
                if (tempDirectory.contains(path)) {
                    Logger.debug("Removing temp path '$path'")
                }
                else {
                    Logger.info("Removing path '$path'")
                }
                fileSystem.forceDeleteRecursively(path) and result
            }
        }
    }

    override fun retain(paths: Collection<Path>) {
        Logger.info("Retained the following ${paths.size} path(s): $paths")
        // For example, with leftovers a, b and c and b retained, a and c are deleted; the returned
        // Deferred is not awaited.
        asyncDelete(leftovers - paths)
        leftovers = emptyList()
    }
}
