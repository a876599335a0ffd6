package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.core.PluginSettingsStore
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import okio.FileSystem
import org.tinylog.kotlin.Logger

/**
 * Each plugin's settings are string pairs kept in `settings.json` in the plugin's data folder,
 * written through on every change.
 */
class PluginsSettingsProviderImpl(
    private val pluginDataDirectoryProvider: PluginDataDirectoryProvider,
    private val fileSystem: FileSystem,
) : PluginsSettingsProvider {
    private val stores = ConcurrentHashMap<String, PluginSettingsStore>()

    override fun forPlugin(id: String): PluginSettingsStore = stores.computeIfAbsent(id) { FileSettingsStore(PluginId(id)) }

    private inner class FileSettingsStore(pluginId: PluginId) : PluginSettingsStore {
        private val file = pluginDataDirectoryProvider.forPlugin(pluginId).resolve("settings.json")
        private var loadFailed = false
        private val values: MutableMap<String, String> = load()

        private fun load(): MutableMap<String, String> = try {
            if (fileSystem.exists(file)) Json.decodeFromString<Map<String, String>>(fileSystem.read(file) { readUtf8() }).toMutableMap()
            else mutableMapOf()
        } catch (e: Exception) {
            Logger.warn(e, "Couldn't read plugin settings from $file")
            loadFailed = true
            mutableMapOf()
        }

        @Synchronized
        override fun get(key: String): String? = values[key]

        @Synchronized
        override fun set(key: String, value: String) {
            // A file that couldn't be read at start is read again first, so its saved settings
            // aren't overwritten; only one that still can't be read is replaced.
            if (loadFailed) {
                loadFailed = false
                load().forEach { (k, v) -> values.putIfAbsent(k, v) }
            }
            values[key] = value
            try {
                file.parent?.let(fileSystem::createDirectories)
                fileSystem.write(file) { writeUtf8(Json.encodeToString(values.toMap())) }
            } catch (e: Exception) {
                Logger.warn(e, "Couldn't write plugin settings to $file")
            }
        }
    }
}
