/*
 * Builds the view models and derived flows that the UI uses for remote development environments.
 * It keeps no mutable state of its own; each call creates new objects from the injected managers.
 * The environments property flattens every provider's environment list into one live StateFlow,
 * sorted within each provider by run state. The view factories look up a provider or environment
 * by id and fall back to null or an unknown-environment view model. settingsGatedBandwidthModel
 * turns cumulative transport byte counters into per-second speeds, sampled about once a second,
 * and only while internal settings allow it.
 */
package com.jetbrains.toolbox.viewmodel.gateway

import com.jetbrains.toolbox.ProviderViewManager
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.common.coroutines.flow.flatMapState
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.DevEnvironmentType
import com.jetbrains.toolbox.gateway.type
import com.jetbrains.toolbox.gateway.EnvironmentVisibilityManager
import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions.findEnvironment
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions.findProvider
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.rpc.TransportStatistics
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.viewmodel.DevEnvironmentProviderViewModel
import com.jetbrains.toolbox.viewmodel.DevEnvironmentProviderViewModelImpl
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModelImpl
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewModel
import com.jetbrains.toolbox.viewmodel.ProvidersListViewModel
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentBandwidthUsageViewState
import com.jetbrains.toolbox.viewmodel.UnknownDevEnvironmentViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.datetime.Clock
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit

/**
 * The constructor dependencies are only stored and passed on to the view models created below; the
 * class never changes them.
 */
class ProviderViewManagerImpl(
    private val devEnvironmentManager: DevEnvironmentManager,
    private val pluginManager: PluginManager,
    private val imageManager: ImageManager,
    private val snackbarManager: SnackbarManager,
    private val logArchiveCollector: RemoteDevLogArchiveCollector,
    private val environmentVisibilityManager: EnvironmentVisibilityManager,
    private val i18nManager: I18nManager,
    private val settingsManager: SettingsManager,
    private val availableTools:StateFlow<AvailableTools>,
    private val statisticsManager: StatisticsManager,
    private val clock: Clock,
) : ProviderViewManager {

    /**
     * A custom getter with no backing field, so each read builds a new derived flow chain instead
     * of sharing one instance.
     */
    override val environments: StateFlow<List<DevEnvironment>>
        get() {
            // Whenever the provider list changes, the result switches to a new combination built
            // from the current providers.
            return devEnvironmentManager.providers.flatMapState<List<DevEnvironmentProvider>, List<DevEnvironment>> { providers ->
                if (providers.isEmpty()) {
                    // An empty provider list gives a fixed empty list instead of combining zero
                    // flows.
                    MutableStateFlow(emptyList())
                } else {
                    val providers = providers.map { provider ->
                        provider.environments.mapState { environments ->
                            environments.sortedBy {
                                // The ranks put WORKING first, then STARTING, then STOPPED;
                                // sortedBy is stable, so environments of the same type keep their
                                // order. The sort runs per provider, so after flattening, a
                                // stopped environment of the first provider still comes before a
                                // working one of the second.
                                when (it.type) {
                                    DevEnvironmentType.STOPPED -> 2
                                    DevEnvironmentType.WORKING -> 0
                                    DevEnvironmentType.STARTING -> 1
                                }
                            }
                        }
                    }
                    // Merges the environments of all providers into one list
                    combineStates(providers) { environments ->

                        environments.flatten()
                    }
                }
            }
        }

    /**
     * Returns a new list model on every call; callers that need one shared instance must keep it
     * themselves.
     */
    override fun providersListView(): ProvidersListViewModel {
        return ProvidersListViewModel(
            devEnvironmentManager = devEnvironmentManager,
            pluginManager = pluginManager,
            imageManager = imageManager
        )
    }

    override fun providerView(
        providerId: String,
        coroutineScope: CoroutineScope,
        refreshFlow: SharedFlow<Boolean>?,
        initialExpanded: Boolean
    ): DevEnvironmentProviderViewModel? {
        // An unknown provider id gives null instead of a view model, so callers must handle that
        // case.
        val provider = devEnvironmentManager.findProvider(DevEnvironmentProviderId(providerId)) ?: return null
        return DevEnvironmentProviderViewModelImpl(
            provider = provider,
            coroutineScope = coroutineScope,
            snackbarManager = snackbarManager,
            logArchiveCollector = logArchiveCollector,
            i18nState = i18nManager.state,
            visibilityManager = environmentVisibilityManager,
            refreshFlow = refreshFlow,
            expandNewEnvironmentForm = initialExpanded,
            statisticsManager = statisticsManager,
            providerViewManager = this,
            pluginManager = pluginManager,
            availableTools = availableTools,
            settings = settingsManager.settings
        )
    }

    override fun environmentView(
        devEnvironmentId: DevEnvironmentId,
        coroutineScope: CoroutineScope
    ): DevEnvironmentViewModel {
        // A missing provider and a missing environment both lead to the same placeholder view
        // model for the requested id.
        val provider = devEnvironmentManager.findProvider(devEnvironmentId.providerId)
        if (provider == null) {
            // The placeholder gets a snapshot of the current strings, while providerView hands
            // over the i18n state flow itself.
            return UnknownDevEnvironmentViewModel(
                id = devEnvironmentId,
                i18n = i18nManager.state.value
            )
        }
        val environment = devEnvironmentManager.findEnvironment(devEnvironmentId)
        if (environment == null) {
            return UnknownDevEnvironmentViewModel(
                id = devEnvironmentId,
                i18n = i18nManager.state.value
            )
        }
        // Passes this manager back in, so the environment view model can use this manager's
        // factory methods.
        return DevEnvironmentViewModelImpl(
            provider,
            environment,
            logArchiveCollector,
            this,
            coroutineScope,
            i18nManager.state.value
        )
    }



    /**
     * The selector runs in the caller's scope and reads strings from the live i18n state.
     */
    override fun providerSelector(scope: CoroutineScope): ProviderSelectorViewModel {
        return ProviderSelectorViewModel(
            devEnvironmentManager = devEnvironmentManager,
            pluginManager = pluginManager,
            stringsState = i18nManager.state,
            coroutineScope = scope
        )
    }

    /**
     * A cold flow: each collector runs its own sampling loop, which ends only when that collector
     * is cancelled.
     */
    override fun settingsGatedBandwidthModel(transportStats: StateFlow<TransportStatistics?>): Flow<RemoteEnvironmentBandwidthUsageViewState?> {
        // Statistics are only passed through when enabled in the internal settings
        val statsFlow = combineStates(
            transportStats,
            settingsManager.settings
        ) { stats, settings ->
            if (settings.internal.let { it.enabled && it.showBandwidthUsage }) {
                stats
            } else {
                null
            }
        }

        return kotlinx.coroutines.flow.flow {
            val updateInterval = 1.seconds
            // Before any statistics exist, the baseline is an all-zero TransportStatistics, so the
            // first speed is measured from zero.
            var lastTransportStats = statsFlow.value ?: TransportStatistics()
            var lastInvocationTime = clock.now()

            while (true) {
                val transportStats = statsFlow.value
                val invocationTime = clock.now()
                // Null means the feature is off or no data exists yet. The loop emits null once
                // and then suspends until non-null statistics arrive. It then resets the baseline
                // so totals built up while hidden do not show as a one-off spike.
                if (transportStats == null) {
                    emit(null)
                    lastTransportStats = statsFlow.firstNotNull()
                    lastInvocationTime = clock.now()
                    delay(1)
                } else {
                    // Speeds in bytes per second since the previous sample
                    val duration = (invocationTime - lastInvocationTime).toDouble(DurationUnit.SECONDS)
                    // Example: bytesSent rising from 1000 to 3048 over 1.0 s gives a transmit
                    // speed of 2048 bytes per second.
                    val transmitSpeed = (transportStats.bytesSent - lastTransportStats.bytesSent) / duration
                    val receiveSpeed = (transportStats.bytesReceived - lastTransportStats.bytesReceived) / duration
                    lastTransportStats = transportStats
                    // The state carries both the computed rates and the raw cumulative totals.
                    emit(RemoteEnvironmentBandwidthUsageViewState(receiveSpeed, transmitSpeed, transportStats.bytesReceived, transportStats.bytesSent))
                }
                lastInvocationTime = invocationTime
                // Each sample waits about one second. The distinctUntilChanged after the loop
                // drops consecutive equal emissions, such as repeated nulls.
                delay(updateInterval)
            }
        }.distinctUntilChanged()
    }

}
