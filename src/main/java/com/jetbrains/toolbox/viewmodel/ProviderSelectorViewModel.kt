/*
 * Joins the provider list with the installed plugins and available plugin updates into one list of
 * selector entries. The list is recomputed whenever any of the three flows emits. Each provider is
 * matched to its plugin by wrapping the provider's id string in a PluginId.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.InstalledPlugin
import com.jetbrains.toolbox.gateway.PluginId
import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.ui.images.image
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * The providers of remote environments, as the header's provider selector lists them: each with
 * its plugin's bundled flag and whether an update of that plugin is available.
 */
class ProviderSelectorViewModel(
    private val devEnvironmentManager: DevEnvironmentManager,
    private val pluginManager: PluginManager,
    private val stringsState: StateFlow<I18n>,
    private val coroutineScope: CoroutineScope,
) {
    /**
     * Started eagerly with an empty list, so readers see no providers until all three flows have
     * emitted at least once.
     */
    val state: StateFlow<List<ProviderSelectorViewState>> = combine(
        devEnvironmentManager.providers,
        pluginManager.alreadyInstalledPlugins,
        pluginManager.availablePluginUpdates,
    ) { providers, installedPlugins, updates ->
        providers.map { provider ->
            val pluginId = PluginId(provider.id.id)
            val plugin = installedPlugins[pluginId]
            // A provider with no installed plugin counts as bundled, as does one with a builtin
            // plugin; only a plugin installed some other way is shown as not bundled.
            ProviderSelectorViewState(
                id = provider.id,
                name = provider.name,
                icon = provider.icon?.image(provider.id),
                updateAvailable = updates.any { it.xmlId == pluginId },
                isBundled = plugin == null || plugin is InstalledPlugin.Builtin,
            )
        }
    }.stateIn(coroutineScope, SharingStarted.Eagerly, emptyList())
}
