package com.jetbrains.toolbox.io

import com.jetbrains.toolbox.common.io.FileSystemWatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Forwards the events of the given [FileWatcher] and, for every watched path, takes or releases
 * a watcher on its parent directory through the [DirectoryWatcherProvider].
 * Updates to the provider are serialised by a mutex.
 */
class SafeFileWatcher(watcher: FileWatcher,
                      private val provider: DirectoryWatcherProvider,
                      private val coroutineScope: CoroutineScope) : FileSystemWatcher {

    private val lock = Mutex()
    override val events: SharedFlow<FileSystemWatcher.Event> = watcher.events

    override fun watch(vararg paths: Path) {
        log("Adding watch for", *paths)
        // Returns before the watcher is taken, so events just after this call may be missed.
        coroutineScope.launch {
            lock.withLock {
                // Paths without a parent, such as a root, are skipped. Two paths in one directory
                // take the same parent twice, and stopWatching releases once per path.
                paths.mapNotNull { it.parent }.forEach { provider.takeWatcher(it) }
            }
        }
    }

    override fun stopWatching(vararg paths: Path) {
        log("Removing watch for", *paths)
        coroutineScope.launch {
            lock.withLock {
                paths.mapNotNull { it.parent }.forEach { provider.releaseWatcher(it) }
            }
        }
    }

    private fun log(message: String, vararg paths: Path) {
        // Up to three paths each go to debug; larger batches log only their count at debug.
        if (paths.size <= 3) {
            paths.forEach { Logger.debug("$message '$it'") }
        } else {
            Logger.debug("$message ${paths.size} paths")
            paths.forEach { Logger.trace("$message '$it'") }
        }
    }
}
