package com.jetbrains.toolbox.diskUsage

import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.flow.update

/**
 * The three parts of a disk usage scan, run side by side: the download cache, the leftover IDE
 * directories and the tools' backups. Each one replaces its own part of the state.
 */
internal fun DiskUsageManagerImpl.updateTask1(ignoreCache: Boolean) {
    val downloadCache = getDiskUsage(getDownloadCacheDirectory(), ignoreCache)
    _state.update { it.copy(downloadCache = downloadCache) }
}

internal fun DiskUsageManagerImpl.updateTask2(ignoreCache: Boolean) {
    val leftovers = leftoverIDEDirectoryProvider.getLeftoverIDEDirectoryPaths()
        .mapValues { (_, paths) -> paths.map { getDiskUsage(it, ignoreCache) }.toSet() }
    _state.update { it.copy(leftoverIDEDirectories = leftovers.toCategoryDiskUsage()) }
}

internal fun DiskUsageManagerImpl.updateTask3(ignoreCache: Boolean) {
    val backups: Map<ChannelId, Set<DirectoryDiskUsage>> = toolManager.model.value
        .mapValues { (_, state) -> state.channel.backupOptions.entries.map { getDiskUsage(it.directory, ignoreCache) }.toSet() }
        .filterValues { it.isNotEmpty() }
    _state.update { it.copy(backups = backups.toCategoryDiskUsage()) }
}
