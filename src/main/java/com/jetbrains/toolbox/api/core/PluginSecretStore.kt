package com.jetbrains.toolbox.api.core

/**
 * A plugin's secrets, kept in the system keychain.
 */
interface PluginSecretStore {
    operator fun get(key: String): String?

    operator fun set(key: String, value: String)

    fun clear(key: String)
}
