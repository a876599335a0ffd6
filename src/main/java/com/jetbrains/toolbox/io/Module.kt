/*
 * Registers Koin singletons for file watching: one FileWatcher, a SafeFileWatcher built from three
 * injected dependencies, and a provider that caches one DirectoryWatcher per path behind a
 * coroutine Mutex, so concurrent takes and releases on the map run one at a time.
 */
package com.jetbrains.toolbox.io

import com.jetbrains.toolbox.common.io.FileSystemWatcher
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okio.Path
import org.koin.dsl.module

val fileWatcherModule = module {
    single<FileWatcher> { FileWatcher() }

    single<FileSystemWatcher> {
        SafeFileWatcher(get(), get(), get())
    }

    single<DirectoryWatcherProvider> {
        object : DirectoryWatcherProvider {
            private val watchers = mutableMapOf<Path, DirectoryWatcher>()

            private val lock = Mutex()

            // The callback drops this path's cached watcher under the same lock.
            override suspend fun takeWatcher(path: Path): DirectoryWatcher = lock.withLock {
                // Repeated takes for the same path reuse the cached watcher, and take is called on
                // each of them.
                watchers.getOrPut(path, { DirectoryWatcher(path, get(), get(), this, { lock.withLock { watchers.remove(path) } }, get()) })
                    .also { it.take() }
            }

            override suspend fun releaseWatcher(path: Path): Unit = lock.withLock {
                // Releasing a path with no cached watcher does nothing.
                watchers[path]?.release()
            }
        }
    }
}
