/*
 * Contract for getting the settings store of one plugin by its string id.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.core.PluginSettingsStore

interface PluginsSettingsProvider {
  fun forPlugin(id: String): PluginSettingsStore
}
