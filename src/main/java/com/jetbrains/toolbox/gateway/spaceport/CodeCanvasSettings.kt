/*
 * Persists one auto-connect flag per environment and a single selected template id in the plugin
 * settings store; only auto-connect changes are logged.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.core.PluginSettingsStore
import com.jetbrains.toolbox.api.core.diagnostics.Logger

class CodeCanvasSettings(private val store: PluginSettingsStore, private val logger: Logger) {

    private val autoConnectKey = "CODE_CANVAS_AUTO_CONNECT"
    private val selectedTemplateKey = "spaceportSelectedDevConfiguration"
    /**
     * Joins key and id with an underscore, e.g. key "K" and id "e1" give "K_e1", so each
     * environment gets its own entry.
     */
    private fun asEnvKey(key: String, id: String): String {
        return "${key}_${id}"
    }

    fun setAutoConnect(environmentId: String, autoConnect: Boolean) {
        store[asEnvKey(autoConnectKey, environmentId)] = autoConnect.toString()
        logger.info { "Set auto connect for environment ($environmentId) to ($autoConnect)" }
    }

    /**
     * Returns null when the flag was never set; stored text other than "true" (any case) reads as
     * false.
     */
    fun autoConnectStatus(envId: String): Boolean? {
        val storedValue = store[asEnvKey(autoConnectKey, envId)]
        return storedValue?.toBoolean()
    }

    fun saveTemplatePreset(templateId: String) {
        store[selectedTemplateKey] = templateId
    }

    fun getTemplatePreset(): String? {
        return store[selectedTemplateKey]
    }
}
