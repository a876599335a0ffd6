/*
 * Tracks and frees disk space used by the download cache, leftover IDE directories and backup
 * directories, publishing a scan/clean status and a cached usage state as flows. Each public
 * operation runs under one mutex, and each cleanup that gets past its checks ends with a rescan
 * through updateUnsafe so the state reflects what was deleted. Directory sizes are memoized in
 * diskUsageByPath by path and reused while the directory's modification time matches the cached
 * one. A background loop started at construction waits one minute, then cleans the download cache
 * and orphan backups every hour.
 */
package com.jetbrains.toolbox.diskUsage

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.io.calculateSizeRecursively
import com.jetbrains.toolbox.common.io.sum
import com.jetbrains.toolbox.manager.CacheManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.DownloadManager
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Instant
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

class DiskUsageManagerImpl(
    private val fileSystem: FileSystem,
    private val downloadManager: DownloadManager,
    internal val leftoverIDEDirectoryProvider: LeftoverIDEDirectoryProvider,
    internal val toolManager: ToolManager,
    cacheManager: CacheManager<DiskUsage>,
    coroutineScope: CoroutineScope,
) : DiskUsageManager {

    init {
        // periodic background cleanup of the download cache and orphan backups
        coroutineScope.launch {
            // With force false and includeOwned false, this loop only removes orphan backups and
            // leaves backups listed in the state in place.
            delay(1.minutes)
            while (true) {
                cleanUpDownloadCache(false)
                cleanUpBackups(false)
                delay(1.hours)
            }
        }
    }

    private val _status = MutableStateFlow<DiskUsageManager.Status>(DiskUsageManager.Status.Idle)
    override val status = _status.asStateFlow()
    /**
     * Taken straight from the cache manager and exposed read-only through state below.
     */
    internal val _state = cacheManager.cache
    override val state = _state.asStateFlow()
    private val fileSystemOperationLock = Mutex()
    /**
     * Seeded from the cached state so the first scan can reuse sizes of directories whose
     * modification time has not changed.
     */
    private val diskUsageByPath = ConcurrentHashMap(_state.value.knownDirectoryDiskUsages().associateBy { it.path })

    internal fun getDownloadCacheDirectory(): Path {
        return downloadManager.downloadDirectory
    }

    /**
     * kotlinx Mutex is not reentrant, so code already holding the lock must call updateUnsafe;
     * calling update there would suspend forever.
     */
    override suspend fun update(ignoreCache: Boolean) = fileSystemOperationLock.withLock {
        updateUnsafe(ignoreCache)
    }

    private suspend fun updateUnsafe(ignoreCache: Boolean) {
        _status.value = DiskUsageManager.Status.Scanning
        try {
            // coroutineScope returns only after all three launched tasks finish; a failure in one
            // cancels the others and is rethrown into the catch below.
            coroutineScope {
                launch {
                    updateTask1(ignoreCache)
                }
                launch {
                    updateTask2(ignoreCache)
                }

                launch {
                    updateTask3(ignoreCache)
                }
                // Runs as soon as the tasks are launched, not after them, pruning memo entries
                // whose path is not a known directory of the current state; ConcurrentHashMap
                // tolerates this alongside the tasks' writes.
                diskUsageByPath.keys.retainAll(_state.value.knownDirectoryPaths())
            }
        } catch (e: Exception) {
            // catch (Exception) also catches CancellationException; ensureActive rethrows it if
            // this coroutine was cancelled, so cancellation propagates instead of being logged as
            // an error.
            coroutineContext.ensureActive()
            Logger.error(e, "Failed to update disk usage")
        } finally {
            // Reset on success, failure and cancellation alike.
            _status.value = DiskUsageManager.Status.Idle
        }
    }

    override suspend fun cleanUpDownloadCache(force: Boolean) =
        fileSystemOperationLock.withLock {
            val target = DiskUsageManager.Status.Cleaning.Target.DOWNLOAD_CACHE
            val downloadCache = _state.value.downloadCache
            // The download cache is one directory, hence a count of 1; the size is null when the
            // state holds no download cache entry.
            _status.value = DiskUsageManager.Status.Cleaning(target, directoryCount = 1, totalSize = downloadCache?.size)
            try {
                downloadManager.cleanupDownloadDirectory(force)
            } catch (e: Exception) {
                Logger.error(e, "Couldn't clean download cache")
            } finally {
                // instead of fiddling with the status ourselves, update and rescan the disk usage
                updateUnsafe(false)
            }
        }

    override suspend fun cleanUpLeftoverDirectories(tool: LeftoverTool?) =
        fileSystemOperationLock.withLock {
            val leftoverIDEDirectories = _state.value.leftoverIDEDirectories
            // A null tool selects every tool's directories at once.
            val directoryDiskUsages = if (tool == null) {
                leftoverIDEDirectories.values.flatten()
            } else {
                leftoverIDEDirectories[tool] ?: setOf()
            }
            // With nothing to delete, only a warning is logged: no status change and no rescan.
            if (directoryDiskUsages.isNotEmpty()) {
                _status.value = DiskUsageManager.Status.Cleaning(
                    target = DiskUsageManager.Status.Cleaning.Target.LEFTOVER_IDE_DIRECTORIES,
                    directoryCount = directoryDiskUsages.size,
                    totalSize = directoryDiskUsages.map { it.size }.sum()
                )
                val dirs = directoryDiskUsages.map { it.path }
                try {
                    dirs.forEach {
                        // Catching per directory lets one failed deletion leave the rest to run;
                        // other exception types abort the loop and reach the outer catch.
                        try {
                            Logger.info("Removing leftover IDE directory $it")
                            fileSystem.deleteRecursively(it)
                        } catch (e: IOException) {
                            Logger.error("Can't remove leftover IDE directory $it: " + e.message)
                        }
                    }
                } catch (e: Exception) {
                    Logger.error(e, "Couldn't remove leftover IDE directories")
                } finally {
                    // instead of fiddling with the status ourselves, update and rescan the disk usage
                    updateUnsafe(false)
                }
            } else {
                // With tool null this logs "Can't remove leftover IDE directories: none found".
                Logger.warn("Can't remove leftover IDE directories${tool?.let { " for tool $it" } ?: ""}: none found")
            }
        }

    override suspend fun cleanUpBackups(includeOwned: Boolean) =
        fileSystemOperationLock.withLock {
            cleanUpBackupsUnsafe(includeOwned)
            // instead of fiddling with the status ourselves, update and rescan the disk usage
            updateUnsafe(false)
        }

    /**
     * Orphans, meaning entries of the backup directory not listed in the state, are removed every
     * time; backups listed in the state are deleted only when includeOwned is true.
     */
    private suspend fun cleanUpBackupsUnsafe(includeOwned: Boolean) {
        try {
            val ownedBackupDiskUsages = _state.value.backups.values.flatten()
            val ownedBackupPaths = ownedBackupDiskUsages.map { it.path }.toSet()

            // listOrNull yields null when the backup directory cannot be listed, which is treated
            // as having no orphans.
            val orphanBackupDirectories =
                fileSystem
                    .listOrNull(StandardPaths.toolboxBackupDir)
                    ?.filterNot { it in ownedBackupPaths }
                    ?: emptyList()

            if (orphanBackupDirectories.isNotEmpty()) {
                // The size is null because orphan directories were never measured.
                _status.value = DiskUsageManager.Status.Cleaning(
                    target = DiskUsageManager.Status.Cleaning.Target.BACKUP_DIRECTORIES,
                    directoryCount = orphanBackupDirectories.size,
                    totalSize = null
                )
                orphanBackupDirectories.forEach {
                    try {
                        fileSystem.deleteRecursively(it)
                    } catch (e: IOException) {
                        Logger.warn("Couldn't delete orphan backup directory '$it")
                    }
                }
            }

            // Returning here still runs the finally block, so the status goes back to Idle.
            if (!includeOwned) {
                return
            }

            _status.value = DiskUsageManager.Status.Cleaning(
                target = DiskUsageManager.Status.Cleaning.Target.BACKUP_DIRECTORIES,
                directoryCount = ownedBackupDiskUsages.size,
                totalSize = ownedBackupDiskUsages.map { it.size }.sum()
            )
            ownedBackupDiskUsages.forEach { backupDiskUsage ->
                try {
                    fileSystem.deleteRecursively(backupDiskUsage.path)
                } catch (e: IOException) {
                    Logger.warn("Couldn't delete backup directory '${backupDiskUsage.path}': ${e.message}")
                }
            }
        } catch (e: Exception) {
            coroutineContext.ensureActive()
            Logger.error(e, "Error while cleaning up backup directories")
        } finally {
            // The caller's rescan right after this sets the status to Scanning again.
            _status.value = DiskUsageManager.Status.Idle
        }
    }


    /**
     * Reuses the memoized size only when caching is allowed and the directory's current
     * modification time equals the stored one; for example, a directory cached with a given time
     * that still reports that time is skipped, while any other value forces a full recursive
     * recalculation.
     */
    internal fun getDiskUsage(directory: Path, ignoreCache: Boolean): DirectoryDiskUsage {
        val knownInfo = run {
            // return@run leaves only the run block, making knownInfo null, not the whole function.
            if (ignoreCache) return@run null
            val cachedInfo = diskUsageByPath[directory] ?: return@run null
            if (getLastModified(directory) == cachedInfo.lastModifiedAt) {
                Logger.debug("Skipping not modified directory $directory")
                cachedInfo
            } else {
                null
            }
        }
        return knownInfo ?: doCalculateAndCacheDiskUsage(directory)
    }

    private fun getLastModified(path: Path): Instant? {
        return fileSystem.metadataOrNull(path)?.lastModifiedAtMillis?.let(
            Instant::fromEpochMilliseconds
        )
    }

    private fun doCalculateAndCacheDiskUsage(directory: Path): DirectoryDiskUsage {
        Logger.info("Calculating directory size at $directory")
        val directorySize = fileSystem.calculateSizeRecursively(directory)
        // A directory without readable metadata is stored with DISTANT_PAST; a later lookup gets
        // null from getLastModified, which never equals it, so such a directory is always
        // recalculated.
        val lastModifiedAt = getLastModified(directory) ?: Instant.DISTANT_PAST
        val result = DirectoryDiskUsage(directory, directorySize, lastModifiedAt)
        Logger.info("Calculating directory size at $directory done: ${result.size}")
        // Written after every calculation, so a later scan, including a later non-ignoreCache
        // call, can skip this directory while its time is unchanged.
        diskUsageByPath[directory] = result
        return result
    }

}
