/*
 * Keeps the registered environment providers in a state flow and reports usage statistics about
 * them. Adding and removing a provider each replace the list inside an atomic update, and a
 * removed provider is closed afterwards. The scheduled statistics task logs one record per
 * provider and one per environment whose RPC interfaces are available.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

class DevEnvironmentManagerImpl(
    override val uiDialogsHandler: GatewayUiDialogsHandler,
    private val statisticsManager: StatisticsManager
) : DevEnvironmentManager {

    private val _providers = MutableStateFlow<List<DevEnvironmentProvider>>(emptyList())
    override val providers: StateFlow<List<DevEnvironmentProvider>> = _providers.asStateFlow()

    init {
        statisticsManager.scheduleStateCollectionTask { reportStatistics() }
    }

    /**
     * The coroutineScope block supplies the scope that is passed to getToolSettingsManager below.
     */
    private suspend fun reportStatistics() = coroutineScope {
        _providers.value.forEach { provider ->
            statisticsManager.logger.logVararg(Fus.States.RemoteDev.pluginStatistics) {
                pluginId = provider.id.id
                // Records 1 when the provider offers an account dropdown, otherwise 0.
                accounts = if (provider.accountDropDown() == null) 0 else 1
            }

            // Environments whose raw interfaces are still null produce no environment record.
            provider.environments.value.forEach { env ->
                val rawInterfaces = env.rawInterfaces.value ?: return@forEach

                val toolSettingsManager = rawInterfaces.getToolSettingsManager(this)
                val installedTools = toolSettingsManager.getCompactSettings().value.size

                val manipulationService = rawInterfaces.projectManipulationService
                val recentProjects = manipulationService.getProjectsCount().toInt()

                statisticsManager.logger.logVararg(Fus.States.RemoteDev.environmentStatistics) {
                    pluginId = provider.id.id
                    environmentId = env.id.environmentId
                    this.installedTools = installedTools
                    this.recentProjects = recentProjects
                }
            }
        }
    }

    override fun addProvider(provider: DevEnvironmentProvider) {
        _providers.update {
            // Appends without checking for duplicates, so adding the same provider twice lists it
            // twice.
            it.toMutableList().apply { add(provider) }
        }
    }

    override fun removeProvider(provider: DevEnvironmentProvider) {
        // update may rerun its lambda on a concurrent change, so removed holds the result of the
        // attempt that was applied.
        var removed = false
        _providers.update {
            it.toMutableList().apply {
                removed = remove(provider)
            }
        }
        // A provider that was not in the list is not closed.
        if (removed) {
            try {
                provider.close()
            } catch (c: CancellationException) {
                throw c
            } catch (t: Throwable) {
                Logger.error(t)
            }
        }
    }
}
