/*
 * Groups directory disk usage records by tag in a value class that delegates all map operations to
 * the wrapped map, adding a size total and flat, deduplicated views across every tag.
 */
@file:JvmName("CategoryDiskUsageKt")

package com.jetbrains.toolbox.diskUsage

import com.jetbrains.toolbox.common.io.FileSize
import com.jetbrains.toolbox.common.io.sum
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
@JvmInline
public value class CategoryDiskUsage<Tag>(
    private val map: Map<Tag, Set<DirectoryDiskUsage>>
) : Map<Tag, Set<DirectoryDiskUsage>> by map {
    /**
     * Sums the flattened list without deduplicating, so a record filed under two tags counts twice
     * here, unlike the set-based views below.
     */
    public val totalFileSize: FileSize
        get() = map.values.flatten().map(DirectoryDiskUsage::size).sum()

    public fun knownDirectoryDiskUsages(): Set<DirectoryDiskUsage> = map.values.flatten().toSet()

    public fun knownDirectoryPaths(): Set<Path> = map.values.flatten().map(DirectoryDiskUsage::path).toSet()

    public companion object {
        public fun <Tag> empty(): CategoryDiskUsage<Tag> = CategoryDiskUsage(emptyMap())
    }
}

public fun <Tag> Map<Tag, Set<DirectoryDiskUsage>>.toCategoryDiskUsage(): CategoryDiskUsage<Tag> = CategoryDiskUsage(this)
