/*
 * Loads an environment descriptor from a JSON file into a state flow and reloads it when a file
 * watcher reports a change to that file. The file is read once at construction; later edits are
 * only picked up while watchEnvironmentFileForChanges is collecting the watcher's events. A
 * missing or unreadable file yields a null descriptor rather than an error.
 */
package com.jetbrains.toolbox.environment

import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.environment.dto.EnvironmentDescriptorDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.okio.decodeFromBufferedSource
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

class EnvironmentDescriptorSource(
    internal val environmentFile: Path,
    private val fileSystem: FileSystem
) {
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * Property initializers run in order, so json must be declared above this line because the
     * first read happens here during construction.
     */
    private val _descriptor = MutableStateFlow<EnvironmentDescriptorDto?>(readDescriptorFromFile())
    val descriptor: StateFlow<EnvironmentDescriptorDto?> = _descriptor

    suspend fun watchEnvironmentFileForChanges(fileSystemWatcher: FileSystemWatcher) {
        fileSystemWatcher.watch(environmentFile)
        // Only CHANGE events for exactly this path trigger a reload; other files and event types
        // are ignored.
        fileSystemWatcher.events
            .filter { it.file == environmentFile && it.type == FileSystemWatcher.EventType.CHANGE }
            .collectLatest {
                Logger.info("Environment file may have changed, reloading")
                _descriptor.value = readDescriptorFromFile()
            }
    }

    private fun readDescriptorFromFile(): EnvironmentDescriptorDto? {
        if (!fileSystem.exists(environmentFile)) return null

        return try {
            Logger.info("Loading environment file '$environmentFile'")
            fileSystem.source(environmentFile).buffer().use {
                // Decoding to a nullable type means a JSON null literal also yields a null
                // descriptor.
                json.decodeFromBufferedSource<EnvironmentDescriptorDto?>(it)
            }
        } catch (e: Throwable) {
            Logger.error(e, "Failed to load '$environmentFile'")
            null
        }
    }
}
