package com.jetbrains.toolbox.gateway

import okio.FileSystem
import okio.Path

class PluginDataDirectoryProviderImpl(private val fileSystem: FileSystem, private val rootPluginDataDirectory: Path) :
  PluginDataDirectoryProvider {
  /**
   * Keeps only lowercase letters, digits and dots, so "My.Plugin-2" maps to "y.lugin2" and
   * distinct ids can share a directory.
   */
  private val sanitizeRegex = "[^a-z0-9.]".toRegex()
  private fun sanitize(id: String) = sanitizeRegex.replace(id, "")

  override fun forPlugin(pluginId: PluginId): Path {
    return rootPluginDataDirectory.resolve(sanitize(pluginId.id)).also(fileSystem::createDirectories)
  }
}
