package com.jetbrains.toolbox.io

import com.jetbrains.toolbox.common.io.FileSystemWatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.launch
import okio.FileSystem
import okio.Path

/** Hands out one shared [DirectoryWatcher] per directory, counted by its users. */
interface DirectoryWatcherProvider {
    suspend fun takeWatcher(path: Path): DirectoryWatcher

    suspend fun releaseWatcher(path: Path)
}

/**
 * Keeps [path] registered with the [FileWatcher] while it has users; the last [release] removes it
 * and calls [onRemoved]. A directory that does not exist yet is registered once it is created,
 * watched for through its parent. The provider calls [take] and [release] one at a time.
 */
class DirectoryWatcher(
    private val path: Path,
    private val fileWatcher: FileWatcher,
    private val fileSystem: FileSystem,
    private val provider: DirectoryWatcherProvider,
    private val onRemoved: suspend () -> Unit,
    private val coroutineScope: CoroutineScope,
) {
    private var users = 0
    private var waitingForCreation: Job? = null

    fun take() {
        if (users++ == 0) start()
    }

    fun release() {
        if (users == 0 || --users > 0) return
        waitingForCreation?.cancel()
        fileWatcher.removeWatchRoot(path)
        coroutineScope.launch { onRemoved() }
    }

    private fun start() {
        val parent = path.parent
        if (parent == null || fileSystem.exists(path)) {
            fileWatcher.addWatchRoot(path)
            return
        }
        waitingForCreation = coroutineScope.launch {
            provider.usingWatcher(parent) {
                // A directory made before the parent's watch began sends no event: once subscribed,
                // one that already stands counts as created.
                fileWatcher.events
                    .onSubscription { if (fileSystem.exists(path)) emit(FileSystemWatcher.Event(FileSystemWatcher.EventType.CREATE, path)) }
                    .first { it.type == FileSystemWatcher.EventType.CREATE && it.file == path }
            }
            fileWatcher.addWatchRoot(path)
        }
    }
}
