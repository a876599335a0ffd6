/*
 * Declares the factory the UI uses for dev-environment provider views. It covers view models for a
 * single environment, the provider list, a provider selector and one provider, plus a
 * bandwidth-usage flow derived from transport statistics. It also exposes the current
 * environments.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.rpc.TransportStatistics
import com.jetbrains.toolbox.viewmodel.DevEnvironmentProviderViewModel
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewModel
import com.jetbrains.toolbox.viewmodel.ProvidersListViewModel
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentBandwidthUsageViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface ProviderViewManager {
    /**
     * The caller supplies the scope for each environment view model.
     */
    fun environmentView(id: DevEnvironmentId, coroutineScope: CoroutineScope): DevEnvironmentViewModel
    fun providersListView(): ProvidersListViewModel
    fun providerSelector(coroutineScope: CoroutineScope): ProviderSelectorViewModel
    /**
     * Both trailing parameters are optional, defaulting to no flow and the form folded. Null for an
     * unknown provider.
     */
    fun providerView(
        providerId: String,
        coroutineScope: CoroutineScope,
        refreshFlow: SharedFlow<Boolean>? = null,
        initialExpanded: Boolean = false
    ): DevEnvironmentProviderViewModel?

    fun settingsGatedBandwidthModel(
        statistics: StateFlow<TransportStatistics?>
    ): Flow<RemoteEnvironmentBandwidthUsageViewState?>
    /**
     * Because this is a StateFlow, a new collector receives the latest environment list
     * immediately, then every later change.
     */
    val environments: StateFlow<List<DevEnvironment>>
}
