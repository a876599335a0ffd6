/*
 * Keeps a map from key to IDE path list as one JSON string in the plugin settings store; each
 * change reads the whole map, edits a copy and writes it back.
 */
package com.jetbrains.toolbox.gateway.ssh.hints

import com.jetbrains.toolbox.api.core.PluginSettingsStore
import kotlinx.serialization.json.Json

private const val IDE_PATHS_KEY = "idePaths"

class IdePathsCache(
  private val store: PluginSettingsStore,
  private val json : Json
) {
  fun getIdePaths() : Map<String, List<String>> {
    // A missing entry or a JSON null yields an empty map.
    return store[IDE_PATHS_KEY]?.let { json.decodeFromString<Map<String, List<String>>?>(it) } ?: emptyMap()
  }

  fun registerIdePaths(key: String, paths : List<String>) {
    val map = getIdePaths()
    // An existing key has its paths replaced.
    val newMap = map + (key to paths)
    store[IDE_PATHS_KEY] = json.encodeToString(newMap)
  }

  fun unregisterIdePaths(key: String) {
    val map = getIdePaths()
    val newMap = map - key
    store[IDE_PATHS_KEY] = json.encodeToString(newMap)
  }
}
