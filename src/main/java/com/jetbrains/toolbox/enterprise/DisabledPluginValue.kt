/*
 * Wraps a single plugin id string in a serializable data class.
 */
package com.jetbrains.toolbox.enterprise

import kotlinx.serialization.Serializable

@Serializable
data class DisabledPluginValue(val pluginId: String)
