/*
 * Runs the block with a watcher taken for the path, and releases it even if the block throws.
 */
package com.jetbrains.toolbox.io

import okio.Path

suspend fun DirectoryWatcherProvider.usingWatcher(
    path: Path,
    block: suspend (watcher: DirectoryWatcher) -> Unit
) {
    val watcher = takeWatcher(path)
    try {
        block(watcher)
    } finally {
        releaseWatcher(path)
    }
}
