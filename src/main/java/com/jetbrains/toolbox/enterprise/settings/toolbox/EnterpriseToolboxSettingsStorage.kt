/*
 * Persists one settings object as pretty-printed JSON at a single path, reading, writing and
 * deleting it through an okio FileSystem. All three operations share one coroutine Mutex, so
 * within this instance a read never overlaps a save or removal. Reads return null when the file is
 * absent or cannot be decoded. Saves and removals log failures instead of throwing them to the
 * caller.
 */
package com.jetbrains.toolbox.enterprise.settings.toolbox

import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.okio.decodeFromBufferedSource
import kotlinx.serialization.json.okio.encodeToBufferedSink
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

/**
 * Stores the enterprise settings for Toolbox
 */
class EnterpriseToolboxSettingsStorage(
    private val fileSystem: FileSystem,
    private val path: Path
) {

    private val json = Json {
        // Writes every field, including those still at default values, so the file shows the full
        // settings.
        encodeDefaults = true
        prettyPrint = true
    }

    // Ensure that getting and saving the settings is thread safe
    private val lock = Mutex()

    suspend fun getSettings(): EnterpriseToolboxSettings? = lock.withLock {
        if (fileSystem.exists(path)) {
            try {
                fileSystem.source(path).buffer().use {
                    json.decodeFromBufferedSource<EnterpriseToolboxSettings>(it)
                }
            } catch (c: CancellationException) {
                // Rethrown so the coroutine is cancelled rather than reporting the settings as
                // missing.
                throw c
            } catch (t: Throwable) {
                // Any read or decode failure, such as malformed JSON, is treated the same as a
                // missing file.
                null
            }
        } else null
    }

    suspend fun saveSettings(settings: EnterpriseToolboxSettings) = lock.withLock {
        try {
            // Creates missing parent directories so the sink below can open the file.
            fileSystem.createDirectories(path.parent!!)
            // Passing false for mustCreate lets an existing settings file be overwritten.
            fileSystem.sink(path, false).buffer().use {
                json.encodeToBufferedSink(settings, it)
            }
        } catch (t: Throwable) {
            Logger.error(t,"Unable to save TBE settings for Toolbox")
        }
    }

    suspend fun removeSettings() = lock.withLock {
        try {
            if (fileSystem.exists(path)) {
                fileSystem.delete(path)
            }
        } catch (t: Throwable) {
            Logger.error(t, "Unable to remove TBE settings for Toolbox")
        }
    }

}
