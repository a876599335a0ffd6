package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.log.BootstrapLogger
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.serialization.json.Json
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.Level
import org.tinylog.kotlin.Logger

/**
 * Reads and writes [SelfSettings] as JSON in [settingsFile]. Before tinylog is set up, messages go
 * to the bootstrap [logger]'s buffer.
 */
class SettingsStorage(
    private val settingsFile: Path,
    private val fileSystem: FileSystem,
    private val logger: BootstrapLogger? = null,
) {
    private val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
        isLenient = true
        prettyPrint = true
    }

    /**
     * A missing or empty file gives the defaults. A file that can't be read gives the defaults
     * too; with [corruptionRecovery] it is first moved aside to `<name>.corrupted`, so that the next
     * save starts a fresh file and the broken one is kept for the user.
     */
    fun readSettings(corruptionRecovery: Boolean = false): SelfSettings {
        if (!fileSystem.exists(settingsFile)) return SelfSettings()
        return try {
            val text = fileSystem.read(settingsFile) { readUtf8() }
            if (text.isBlank()) SelfSettings() else json.decodeFromString<SelfSettings>(text)
        } catch (t: Throwable) {
            log(Level.WARN, "Failed to read settings from '$settingsFile'", t)
            if (corruptionRecovery) {
                val backup = sibling(".corrupted")
                fileSystem.delete(backup, mustExist = false)
                fileSystem.atomicMove(settingsFile, backup)
                log(Level.WARN, "Corrupted settings were moved to '$backup'", null)
            }
            SelfSettings()
        }
    }

    /**
     * Writes to a temporary file first and moves it over the old one, so that a reader never sees
     * a half-written file.
     */
    fun saveSettings(settings: SelfSettings) {
        settingsFile.parent?.let { fileSystem.createDirectories(it) }
        val text = json.encodeToString(SelfSettings.serializer(), settings)
        val temp = sibling(".tmp")
        fileSystem.write(temp) { writeUtf8(text) }
        fileSystem.atomicMove(temp, settingsFile)
    }

    /**
     * Calls [onChange] each time the settings file is created or changed on disk; runs until
     * cancelled. A file that doesn't parse (such as one half written by an editor) is skipped, so
     * that it doesn't replace the settings with the defaults.
     */
    suspend fun watchSettingsFileForChanges(fileSystemWatcher: FileSystemWatcher, onChange: suspend (SelfSettings) -> Unit) {
        fileSystemWatcher.watch(settingsFile)
        fileSystemWatcher.events
            .filter { it.file == settingsFile && it.type != FileSystemWatcher.EventType.DELETE }
            .collectLatest {
                // The settings read here are handed on: a second read could catch a half-written file.
                val changed = runCatching { json.decodeFromString<SelfSettings>(fileSystem.read(settingsFile) { readUtf8() }) }.getOrNull()
                if (changed != null) {
                    Logger.info("Settings file changed, reloading")
                    onChange(changed)
                } else {
                    Logger.warn("Settings file changed but can't be read, ignored")
                }
            }
    }

    private fun log(level: Level, message: String, t: Throwable?) {
        val logger = logger
        if (logger != null && !logger.isTinylogEnabled()) {
            logger.messages += BootstrapLogger.LogEntry(level, message, t)
        } else if (t != null) {
            Logger.warn(t, message)
        } else {
            Logger.warn(message)
        }
    }

    private fun sibling(suffix: String): Path =
        settingsFile.parent?.resolve(settingsFile.name + suffix) ?: (settingsFile.name + suffix).toPath()

    companion object {
        const val FILE_NAME = ".settings.json"
    }
}
