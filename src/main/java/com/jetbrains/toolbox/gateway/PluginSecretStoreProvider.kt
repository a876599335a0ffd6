/*
 * Hands out the PluginSecretStore belonging to a given plugin id.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.core.PluginSecretStore

interface PluginSecretStoreProvider {
  fun forPlugin(pluginId: PluginId): PluginSecretStore
}
