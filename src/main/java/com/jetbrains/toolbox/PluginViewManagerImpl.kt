/*
 * Builds plugin view models from one PluginManager and one coroutine scope, both held for the
 * object's life. The list model also receives the caller's UI scope.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.gateway.PluginId
import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.viewmodel.PluginsListViewModel
import com.jetbrains.toolbox.viewmodel.gateway.AvailablePluginOverviewViewModel
import kotlinx.coroutines.CoroutineScope

class PluginViewManagerImpl(private val pluginManager: PluginManager, private val coroutineScope: CoroutineScope) :
    PluginViewManager {
    override fun pluginsList(uiScope: CoroutineScope): PluginsListViewModel =
        PluginsListViewModel(pluginManager, coroutineScope, uiScope)

    override fun availablePlugin(pluginId: PluginId): AvailablePluginOverviewViewModel? {
        // Searches the plugins currently offered for installation by xmlId. The first match wins,
        // and no match gives null.
        return pluginManager.currentAvailablePluginsForInstallation().firstOrNull { it.xmlId == pluginId }?.let {
            AvailablePluginOverviewViewModel(it, pluginManager, coroutineScope)
        }
    }
}
