package com.jetbrains.toolbox.enterprise.notifications

import com.jetbrains.toolbox.BuildNumber

/**
 * What a running IDE reports about one loaded plugin.
 */
data class LoadedPluginInfo(
  val pluginVersion: BuildNumber,
  val vendor: String?,
  val origin: Origin,
  val channel: String?,
)
