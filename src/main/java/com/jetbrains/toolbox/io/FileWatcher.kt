/*
 * Turns changes in registered directories into events on a shared flow. addWatchRoot registers a
 * directory with one WatchService and records its key against the root. A daemon thread takes each
 * signalled key, finds its root, and emits one event per entry under that root. removeWatchRoot
 * cancels a root's keys. The key map is shared with that thread, so every access locks on it.
 */
package com.jetbrains.toolbox.io

import com.jetbrains.toolbox.common.io.FileSystemWatcher
import java.nio.file.FileSystems
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchKey
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import okio.Path
import org.tinylog.kotlin.Logger

class FileWatcher {
    /**
     * Once the buffer of 16 is full, tryEmit drops the event instead of suspending the watcher
     * thread.
     */
    private val _events = MutableSharedFlow<FileSystemWatcher.Event>(extraBufferCapacity = 16)
    val events: SharedFlow<FileSystemWatcher.Event> = _events.asSharedFlow()

    private val watchRoots = mutableMapOf<WatchKey, Path>()
    private val watchService = FileSystems.getDefault().newWatchService()

    init {
        // Daemon thread turning signalled watch keys into events for the registered roots
        thread(start = true, isDaemon = true) {
            while (true) {
                try {
                    val watchKey = watchService.take()
                    // Keys with no recorded root are skipped. The lock waits out a registration
                    // whose directory reports before its root is recorded.
                    val basePath = synchronized(watchRoots) { watchRoots[watchKey] } ?: continue
                    for (watchEvent in watchKey.pollEvents()) {
                        // Contexts that are not paths, such as the null context of an overflow
                        // event, are skipped.
                        val context = watchEvent.context() as? java.nio.file.Path ?: continue
                        val kind = watchEvent.kind()
                        val operation = when (kind) {
                            StandardWatchEventKinds.ENTRY_CREATE -> FileSystemWatcher.EventType.CREATE
                            StandardWatchEventKinds.ENTRY_MODIFY -> FileSystemWatcher.EventType.CHANGE
                            StandardWatchEventKinds.ENTRY_DELETE -> FileSystemWatcher.EventType.DELETE
                            else -> FileSystemWatcher.EventType.DIRTY
                        }
                        // The context is the entry name inside the watched directory, so root /a
                        // with context b.txt yields /a/b.txt.
                        _events.tryEmit(FileSystemWatcher.Event(operation, basePath.resolve(context.fileName.toString())))
                    }
                    // Without a reset, the key is never queued again and later changes in that
                    // directory go unreported.
                    watchKey.reset()
                } catch (e: InterruptedException) {
                    Logger.warn("Stopping file system watcher")
                }
            }
        }
    }

    fun addWatchRoot(root: Path): Boolean {
        return try {
            synchronized(watchRoots) {
                val key = root.toNioPath().register(
                    watchService,
                    StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_MODIFY,
                    StandardWatchEventKinds.ENTRY_DELETE
                )
                watchRoots[key] = root
            }
            true
        } catch (t: Throwable) {
            Logger.error("Failed to register watch root '$root'")
            false
        }
    }

    fun removeWatchRoot(root: Path) {
        synchronized(watchRoots) {
            // Iterating a filtered copy lets entries be removed from watchRoots inside the loop.
            for (key in watchRoots.filterValues { it == root }.keys) {
                try {
                    key.cancel()
                } catch (t: Throwable) {
                    Logger.error("Failed to unregister watch root '$root'")
                }
                // The entry is forgotten even when cancelling its key failed.
                watchRoots.remove(key)
            }
        }
    }
}
