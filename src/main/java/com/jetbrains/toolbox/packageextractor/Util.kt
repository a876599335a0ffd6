/*
 * Flattens the destination one level per pass: every top-level directory has its children moved up
 * beside it and is then removed, while top-level non-directories are deleted.
 */
package com.jetbrains.toolbox.packageextractor

import com.jetbrains.toolbox.common.io.safeAtomicMove
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger
import java.io.IOException

/**
 * Strips leading directories from the contents of [destinationDirectory], repeated [stripDirectories] times.
 */
fun FileSystem.stripDirectories(destinationDirectory: Path, stripDirectories: Int) {
    repeat(stripDirectories) {
        // A destination that cannot be listed ends all remaining passes at once.
        val files = listOrNull(destinationDirectory) ?: return
        files.forEach { path ->
            val metadata = metadataOrNull(path)
            if (metadata?.isDirectory == true) {
                // If a subdirectory cannot be listed, the whole function returns, leaving later
                // entries and passes undone.
                listOrNull(path)?.forEach { filename: Path ->
                    safeAtomicMove(filename, destinationDirectory / filename.name)
                } ?: return
                // Failing to remove the emptied directory is only logged, so stripping carries on.
                try {
                    deleteRecursively(path)
                } catch (e: IOException) {
                    Logger.error("Failed to remove $path: ${e.message}")
                }
            } else {
                // A stray file beside the root folder, such as a README, is discarded rather than
                // kept.
                delete(path)
            }
        }
    }
}
