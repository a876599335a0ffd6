/*
 * Serializable pair of a plugin id and an optional version.
 */
package com.jetbrains.toolbox.enterprise

import kotlinx.serialization.Serializable

@Serializable
data class RequiredPluginValue(
  val pluginId: String,
  val version: String?,
)
