package com.jetbrains.toolbox.gateway

import okio.FileSystem
import okio.Path

class PluginDataDirectoryProviderImpl(private val fileSystem: FileSystem, private val rootPluginDataDirectory: Path) :
  PluginDataDirectoryProvider {
  /**
   * Keeps lowercase letters, digits and dots, and writes any other character as "_" and its six
   * hex digits, so "my.plugin" stays as it is, "My.Plugin-2" maps to "_00004dy._000050lugin_00002d2"
   * and distinct ids never share a directory.
   */
  private val sanitizeRegex = "[^a-z0-9.]".toRegex()
  private fun sanitize(id: String) = sanitizeRegex.replace(id) { "_%06x".format(it.value.codePointAt(0)) }

  override fun forPlugin(pluginId: PluginId): Path {
    return rootPluginDataDirectory.resolve(sanitize(pluginId.id)).also(fileSystem::createDirectories)
  }
}
