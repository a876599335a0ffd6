@file:JvmName("CategoryDiskUsageKt")

package com.jetbrains.toolbox.diskUsage

/**
 * Wraps this map without copying, so changes to a mutable source show through.
 */
public fun <Tag> Map<Tag, Set<DirectoryDiskUsage>>.toCategoryDiskUsage(): CategoryDiskUsage<Tag> = CategoryDiskUsage(this)
