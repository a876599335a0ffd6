/*
 * Describes one directory's path, size and last modification time as a serializable data value,
 * with explicit serializers for the okio path and the ISO-8601 instant.
 */
package com.jetbrains.toolbox.diskUsage

import com.jetbrains.toolbox.common.io.FileSize
import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
public data class DirectoryDiskUsage(
    @Serializable(with = OkioPathSerializer::class) val path: Path,
    val size: FileSize,
    @Serializable(with = InstantIso8601Serializer::class)
    val lastModifiedAt: Instant
)
