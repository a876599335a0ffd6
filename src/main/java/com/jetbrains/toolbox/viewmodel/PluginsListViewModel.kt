/*
 * Merges the plugin manager's five state flows into one list state for the UI and sends user
 * actions back to the manager. Any emission from any source rebuilds the whole state. The state is
 * collected in the visible UI scope, while install, uninstall and update calls are launched in the
 * global scope.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.gateway.BuiltinPlugin
import com.jetbrains.toolbox.gateway.InstalledPlugin
import com.jetbrains.toolbox.gateway.PluginId
import com.jetbrains.toolbox.gateway.PluginManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class PluginsListViewModel(
    private val pluginManager: PluginManager,
    private val globalScope: CoroutineScope,
    private val visibleUiScope: CoroutineScope
) {
    /**
     * combine emits only after all five flows have emitted once, then again on each later
     * emission. stateIn starts collecting on the first subscriber and until then holds the
     * not-loading, empty, no-updates state.
     */
    val state: StateFlow<PluginsListViewState> = combine(
        pluginManager.availablePluginsForInstallation,
        pluginManager.alreadyInstalledPlugins,
        pluginManager.installationProgress,
        pluginManager.availablePluginUpdates,
        pluginManager.isLoading,
    ) { availablePlugins, installedPlugins, installationProgress, pluginUpdates, isLoading ->
        var updateReadyToBeApplies = false

        // Arguments are evaluated in order, so the installed list is mapped, and the flag set,
        // before the flag is passed last.
        PluginsListViewState(
            isLoading,
            installedPlugins.map {
                val isBundled = it.value is InstalledPlugin.Builtin
                val installProgress = installationProgress[it.key]
                // Updates are matched by xmlId, not by the map key, and the first match wins.
                val updateInfo = pluginUpdates.firstOrNull { update -> update.xmlId == it.value.xmlId }

                // The flag is true if some installed plugin has an update and no progress entry.
                // For example, A with an update in progress plus B with a pending update gives
                // true, while A alone gives false.
                if (updateInfo != null && installProgress == null) {
                    updateReadyToBeApplies = true
                }

                InstalledPluginViewState(
                    it.key,
                    it.value.name,
                    it.value.version,
                    it.value.icon,
                    isBundled,
                    installProgress,
                    updateInfo,
                )
            },
            availablePlugins.map {
                val installProgress = installationProgress[it.xmlId]
                AvailablePluginViewState(
                    it.xmlId,
                    it.name,
                    it.description,
                    it.icon,
                    it is BuiltinPlugin,
                    installProgress
                )
            },
            updateReadyToBeApplies
        )
    }.stateIn(
        visibleUiScope,
        SharingStarted.Lazily, PluginsListViewState(
            false, emptyList(), emptyList(), false
        )
    )

    /**
     * Initiates plugin install process. The operation will continue even if UI is closed
     */
    fun install(id: PluginId) {
        globalScope.launch {
            pluginManager.install(id)
        }
    }

    /**
     * Initiates plugin uninstall process. The operation will continue even if UI is closed
     */
    fun uninstall(id: PluginId) {
        globalScope.launch {
            pluginManager.uninstall(id)
        }
    }

    /**
     * Starts the plugin update. The operation will continue even if UI is closed
     */
    fun update(id: PluginId) {
        globalScope.launch {
            pluginManager.update(id)
        }
    }

    /**
     * Requests an update for every installed plugin
     */
    fun updateAll() {
        globalScope.launch {
            // Reads one snapshot of the installed map and calls update for every key in order,
            // whether or not an update exists. Plugins added afterwards are skipped.
            val installedPlugins = pluginManager.alreadyInstalledPlugins.value
            installedPlugins.entries.forEach {
                pluginManager.update(it.key)
            }
        }
    }
}
