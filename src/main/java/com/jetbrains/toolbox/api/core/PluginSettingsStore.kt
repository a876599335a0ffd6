package com.jetbrains.toolbox.api.core

/**
 * A plugin's own key-value settings, kept by the app.
 */
interface PluginSettingsStore {
    operator fun get(key: String): String?

    operator fun set(key: String, value: String)
}
