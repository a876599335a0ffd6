/*
 * Turns the environment manager's live provider list into a live list of provider rows: state maps
 * each emitted snapshot through createViewState, one row per provider in the same order. Each row
 * resolves an icon and, for single-environment providers, that environment's id.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.PluginId
import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.platform.ui.images.image
import com.jetbrains.toolbox.tools.image.ImageManager
import kotlinx.coroutines.flow.StateFlow

class ProvidersListViewModel(
    devEnvironmentManager: DevEnvironmentManager,
    private val pluginManager: PluginManager,
    private val imageManager: ImageManager,
) {
    val state: StateFlow<List<ProvidersListViewState>> =
        devEnvironmentManager.providers.mapState(transform = { providers -> providers.map(::createViewState) })

    private fun createViewState(provider: DevEnvironmentProvider): ProvidersListViewState {
        val singleEnvironmentId =
            if (provider.isSingleEnvironment) {
                // Single-environment providers must already expose an environment; only the first
                // is used, and an empty list throws IllegalStateException.
                provider.environments.value.firstOrNull()?.id
                    ?: error("There's no single environment in provider: ${provider.id}")
            } else
                null

        val providerIcon = provider.icon?.image(provider.id)
        // Falls back to the icon of the plugin whose id string equals the provider id; with
        // neither, the row's icon is null.
        val iconOrPluginIcon = providerIcon ?: pluginManager.get(PluginId(provider.id.id))?.icon?.image(PluginId(provider.id.id))
        return ProvidersListViewState(provider.id, provider.name, iconOrPluginIcon, singleEnvironmentId)
    }

}
