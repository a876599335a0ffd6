/*
 * Declares how the UI gets plugin view models: a list tied to a caller's UI scope, or an overview
 * of one installable plugin.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.gateway.PluginId
import com.jetbrains.toolbox.viewmodel.PluginsListViewModel
import com.jetbrains.toolbox.viewmodel.gateway.AvailablePluginOverviewViewModel
import kotlinx.coroutines.CoroutineScope

interface PluginViewManager {

    fun pluginsList(uiScope: CoroutineScope): PluginsListViewModel

    fun availablePlugin(pluginId: PluginId): AvailablePluginOverviewViewModel?
}
