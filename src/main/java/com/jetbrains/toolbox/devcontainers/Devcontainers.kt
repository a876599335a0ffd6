/*
 * Exposes the plugin's identifier as one shared PluginId value.
 */
package com.jetbrains.toolbox.devcontainers

import com.jetbrains.toolbox.gateway.PluginId

public object Devcontainers {

    public val pluginId: PluginId = PluginId("Devcontainers")
}
