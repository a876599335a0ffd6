/*
 * Builds the location of a tool's plugin subscriptions file as <IntelliJ config
 * dir>/tbe/tbe-plugin-subscriptions.json. When the configuration directory for the tool instance
 * can't be resolved, it logs a warning and returns null, which callers treat as "nothing to read
 * or write".
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion

import okio.Path

import org.tinylog.kotlin.Logger

class EnterprisePluginSubscriptionsPathResolver(
  private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
) {
  suspend fun resolvePluginSubscriptionsPath(toolInstance: ToolInstance): Path? {
    val configDirectoryPath = intellijDirectoriesPathResolver.resolveConfigurationDirectoryPath(toolInstance) ?: run {
      Logger.warn("Path to TBE plugin subscriptions can't be resolved for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool as EphemeralTool)}.")
      return null
    }
    return configDirectoryPath.resolve("tbe").resolve("tbe-plugin-subscriptions.json")
  }
}
