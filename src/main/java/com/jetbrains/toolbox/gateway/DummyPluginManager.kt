/*
 * Implements PluginManager with nothing installed or available: every flow holds a fixed empty or
 * false value, lookups return null or empty lists, and install, update and uninstall do nothing.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.common.ActionProgress
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okio.Path

class DummyPluginManager : PluginManager {
    override val alreadyInstalledPlugins: StateFlow<Map<PluginId, InstalledPlugin>> =
        MutableStateFlow(emptyMap())

    override val availablePluginsForInstallation: StateFlow<List<AvailablePlugin>> =
        MutableStateFlow(emptyList())

    /**
     * Declared as a plain Flow but backed by a StateFlow, so collectors get the empty list at
     * once.
     */
    override val availablePluginUpdates: Flow<List<MarketplacePluginUpdate>> = MutableStateFlow(emptyList())

    override val isLoading: StateFlow<Boolean> = MutableStateFlow(false)

    override val installationProgress: StateFlow<Map<PluginId, ActionProgress>> =
        MutableStateFlow(emptyMap())

    /**
     * Returns at once, since there is no loading to wait for.
     */
    override suspend fun awaitInitialLoading() = Unit

    override fun get(id: PluginId): InstalledPlugin? = null

    override fun currentAvailablePluginsForInstallation(): List<AvailablePlugin> = emptyList()

    override suspend fun install(pluginXmlId: PluginId) = Unit

    override suspend fun install(directory: Path) = Unit

    override suspend fun update(pluginXmlId: PluginId) = Unit

    override suspend fun uninstall(id: PluginId) = Unit
}
