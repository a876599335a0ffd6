/*
 * Exposes one available plugin's view state, built from the plugin manager's installed-plugin map
 * and progress map, and launches the plugin's installation in the given scope.
 */
package com.jetbrains.toolbox.viewmodel.gateway

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.gateway.AvailablePlugin
import com.jetbrains.toolbox.gateway.BuiltinPlugin
import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.viewmodel.AvailablePluginViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AvailablePluginOverviewViewModel(
  private val plugin: AvailablePlugin,
  private val pluginManager: PluginManager,
  private val coroutineScope: CoroutineScope
) {
  /**
   * Recomputed whenever either source emits; the plugin counts as installed if its xmlId is a key
   * of the installed map, and actionProgress is null when the progress map has no entry for it.
   */
  val state: StateFlow<AvailablePluginOverviewViewState> = combineStates(pluginManager.alreadyInstalledPlugins, pluginManager.installationProgress) { installedPlugins, progresses ->
    val alreadyInstalled = installedPlugins.containsKey(plugin.xmlId)
    AvailablePluginOverviewViewState(
      availablePlugin = AvailablePluginViewState(
        id = plugin.xmlId,
        name = plugin.name,
        description = plugin.description,
        icon = plugin.icon,
        bundled = plugin is BuiltinPlugin,
        actionProgress = progresses[plugin.xmlId],
      ),
      alreadyInstalled = alreadyInstalled
    )
  }

  fun install() {
    // Fire-and-forget: install returns at once, and cancelling the injected scope cancels a
    // pending install.
    coroutineScope.launch {
      pluginManager.install(plugin.xmlId)
    }
  }
}
