/*
 * Stores the SSH config path in plugin settings. A missing or blank value reads as .ssh/config
 * under the user.home directory.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.core.PluginSettingsStore
import okio.Path.Companion.toPath

private const val configPathKey = "configPath"

class SshConfigPathProvider(private val pluginSettingsStore: PluginSettingsStore) {
  var configPath: String
    get() = pluginSettingsStore[configPathKey].takeUnless { it.isNullOrBlank() }
      ?: System.getProperty("user.home").toPath().div(".ssh").div("config").toString()
    set(value) {
      pluginSettingsStore[configPathKey] = value
    }
}
