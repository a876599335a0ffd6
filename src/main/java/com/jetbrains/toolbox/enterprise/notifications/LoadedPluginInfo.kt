package com.jetbrains.toolbox.enterprise.notifications

import com.jetbrains.toolbox.BuildNumber

/**
 * The constructor is private, so only code inside this class creates instances.
 */
data class LoadedPluginInfo private constructor(
  val pluginVersion: BuildNumber,
  val vendor: String?,
  val origin: Origin,
  val channel: String?,
)
