/*
 * Records whether an IDE's loaded plugins are known; mapOrDefault runs the operation on Known's
 * plugin map and returns the default for Unknown.
 */
package com.jetbrains.toolbox.enterprise.notifications

import com.jetbrains.toolbox.feed.PluginId

sealed class LoadedPlugins {
  data class Known(
    val loadedPlugins: Map<PluginId, LoadedPluginInfo>,
    val apiVersion: Long,
  ) : LoadedPlugins() {
    companion object
  }

  data object Unknown : LoadedPlugins()

  fun <T> mapOrDefault(
    defaultValue: T,
    operation: (Map<PluginId, LoadedPluginInfo>) -> T,
  ) = when (this) {
    is Known -> operation(loadedPlugins)
    Unknown -> defaultValue
  }
}
