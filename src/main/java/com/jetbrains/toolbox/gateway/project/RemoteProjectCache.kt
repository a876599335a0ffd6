/*
 * Saves cached environment records to a file as a pretty-printed JSON list, and rebuilds a map
 * keyed by environment id when the file is read. load and save share one Json configuration, so
 * save writes a format that load can read back. Errors while reading or writing the file are
 * logged instead of thrown.
 */
package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.project.model.CachedEnvironmentDto
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.okio.decodeFromBufferedSource
import kotlinx.serialization.json.okio.encodeToBufferedSink
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

/**
 * Stores a map of projects to a cached file.
 * 
 * @param file the path to the cache file
 * @param fileSystem the file system in which the cache file exists
 */
internal class RemoteProjectCache(
    val file: Path,
    val fileSystem: FileSystem
) {
    /**
     * Lenient settings let files with unknown keys or loose syntax still decode; defaults and
     * nulls are left out when writing.
     */
    private val parser = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
        coerceInputValues = true
        explicitNulls = false
        isLenient = true
        prettyPrint = true
    }

    fun load(): Map<DevEnvironmentId, CachedEnvironmentDto> {
        // A missing file means nothing has been cached yet, so an empty map is returned.
        if (!fileSystem.exists(file)) return emptyMap()

        return try {
            fileSystem.source(file).buffer().use { source ->
                val projects = parser.decodeFromBufferedSource<List<CachedEnvironmentDto>>(source)
                // Each key is rebuilt from the entry's providerId and environmentId; if two
                // entries share both, the later entry in the list wins.
                projects.associateBy { DevEnvironmentId(DevEnvironmentProviderId(it.providerId), it.environmentId) }
            }
        } catch (e: Exception) {
            Logger.error(e, "Failed to deserialize project list from file '$file'")
            // Any read or parse error also gives an empty map, so a corrupt file acts like a
            // missing one.
            emptyMap()
        }
    }

    fun save(state: Map<DevEnvironmentId, CachedEnvironmentDto>) {
        // Missing parent directories are created before writing; a path with no parent skips this
        // step.
        file.parent?.let(fileSystem::createDirectories)
        try {
            // Only the map values are written, because load derives the keys from each entry.
            fileSystem.sink(file).buffer().use { sink ->
                parser.encodeToBufferedSink(state.values, sink)
            }
        } catch (e: Exception) {
            Logger.error(e, "Failed to serialize project list to file '$file'")
        }
    }
}
