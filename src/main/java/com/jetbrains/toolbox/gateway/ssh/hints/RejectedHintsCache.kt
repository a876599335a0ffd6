/*
 * Stores rejected hint keys as a single JSON set in plugin settings; reject rewrites the whole set
 * with the key added.
 */
package com.jetbrains.toolbox.gateway.ssh.hints

import com.jetbrains.toolbox.api.core.PluginSettingsStore
import kotlinx.serialization.json.Json

private const val REJECTED_HINTS_KEY = "REJECTED_HINTS"

class RejectedHintsCache(
  private val store: PluginSettingsStore,
  private val json : Json
) {
  private fun getRejectedKeys() : Set<String> {
    // A missing entry or a JSON null gives an empty set.
    return store[REJECTED_HINTS_KEY]?.let { json.decodeFromString<Set<String>?>(it) } ?: emptySet()
  }

  fun reject(key: String) {
    val set = getRejectedKeys()
    // A key rejected twice is stored once.
    val newSet = set + key
    store[REJECTED_HINTS_KEY] = json.encodeToString(newSet)
  }

  fun get() : Set<String> = getRejectedKeys()
}
