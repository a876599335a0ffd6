/*
 * Maps a plugin id to the path of its data directory.
 */
package com.jetbrains.toolbox.gateway

import okio.Path

interface PluginDataDirectoryProvider {
  fun forPlugin(pluginId: PluginId): Path
}
