/*
 * Removes the plugin IDs that an enterprise policy disabled from an IntelliJ-based tool's
 * disabled-plugins list, then returns the instance with its enterprise disabled-plugin settings
 * stripped. The manager is read first, the enterprise IDs are subtracted, and the remainder is
 * saved back. Errors from the manager are logged rather than thrown, so the settings are stripped
 * either way.
 */
package com.jetbrains.toolbox.enterprise.configuration.steps.cleanup

import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolInstanceUpdater
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStep
import com.jetbrains.toolbox.enterprise.settings.enterprise
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.intellij
import com.jetbrains.toolbox.intellij.plugins.ToolDisabledPluginsManager
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger

internal class EnterpriseDisabledPluginsCleanupStep(
  private val toolDisabledPluginsManager: ToolDisabledPluginsManager
) : EnterpriseToolConfigurationStep {
  override suspend fun execute(toolInstance: ToolInstance): ToolInstance {
    val enterpriseModule = toolInstance.channel.enterprise ?: return toolInstance
    // With neither list set there is nothing to undo, so the instance comes back as is, not
    // stripped.
    if (enterpriseModule.enterpriseDisabledPlugins == null && enterpriseModule.enterpriseNotDisabledPlugins == null) {
      return toolInstance
    }
    // A null disabled list counts as empty, so an instance with only the not-disabled list still
    // gets stripped at the end.
    val enterpriseDisabledPlugins = enterpriseModule.enterpriseDisabledPlugins ?: emptyList()
    if (toolInstance.channel.intellij != null && enterpriseDisabledPlugins.isNotEmpty()) {
      try {
        val tbePluginIds = toolDisabledPluginsManager.getDisabledPluginsIds(toolInstance).toSet()
        if (tbePluginIds.isNotEmpty()) {
          val tbeDisabledPluginsToRemove = enterpriseDisabledPlugins.map { PluginId(it.value) }.toSet()
          if (tbeDisabledPluginsToRemove.isNotEmpty()) {
            // Example: current {a, b, c} with enterprise {b} saves [a, c].
            toolDisabledPluginsManager.saveDisabledPluginsIds(toolInstance, tbePluginIds.minus(tbeDisabledPluginsToRemove).toList())
          }
          else {
            toolDisabledPluginsManager.removeDisabledPluginsIds(toolInstance)
          }
        }
      }
      catch (e: Exception) {
        // ensureActive throws if the coroutine was cancelled, so cancellation is not swallowed and
        // logged as a cleanup failure.
        currentCoroutineContext().ensureActive()
        Logger.error(e, "Can't cleanup TBE disabled plugins")
      }
    }
    return EnterpriseToolInstanceUpdater.updateToolInstanceWithoutEnterpriseDisabledPlugins(toolInstance)
  }

}
