package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.core.PluginSettingsStore
import com.jetbrains.toolbox.gateway.ssh.model.Endpoint
import kotlinx.serialization.json.Json

/**
 * Renaming this changes which cache entries are addressed.
 */
private const val KEY = "CONNECTION_STRINGS_CACHE"

/**
 * The connection strings the user typed, with the endpoint each one gave, kept in the plugin's
 * settings for autocompletion.
 */
class SshConnectionStringCache(
    private val store: PluginSettingsStore,
    private val json: Json,
) {
    fun get(): Map<String, Endpoint> =
        store[KEY]?.let { json.decodeFromString<Map<String, Endpoint>?>(it) } ?: emptyMap()

    fun add(connectionString: String, endpoint: Endpoint) {
        store[KEY] = json.encodeToString(get() + (connectionString to endpoint))
    }

    fun delete(connectionString: String) {
        store[KEY] = json.encodeToString(get() - connectionString)
    }
}
