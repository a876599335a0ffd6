/*
 * Looks up providers and environments held by a DevEnvironmentManager, either once from current
 * values or as state flows that follow later changes. An environment id carries its provider id,
 * so every environment lookup first finds the provider and then searches that provider's
 * environment list. A missing provider or a null environment list yields null. activeEnvironments
 * nests flows from the provider list, through each provider's environments, down to each
 * environment's state and agent state, and merges them into one flat list.
 */
package com.jetbrains.toolbox.gateway.utils

import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState
import com.jetbrains.toolbox.api.remoteDev.states.StandardRemoteEnvironmentState
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.flatMapState
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * @see findEnvironment
 * @see findProvider
 * @see providerState
 * @see environmentState
 */
object DevEnvironmentManagerExtensions {

    /**
     * The first match wins, so a duplicate id later in the list is ignored; an empty list gives
     * null.
     */
    private fun findProvider(providerId: DevEnvironmentProviderId, providers: List<DevEnvironmentProvider>): DevEnvironmentProvider? {
        return providers.firstOrNull { it.id == providerId }
    }

    private fun findEnvironment(environmentId: DevEnvironmentId, environments: List<DevEnvironment>): DevEnvironment? {
        return environments.firstOrNull { it.id == environmentId }
    }

    /**
     * Reads current values only, so the result does not update when providers or environments
     * change later.
     */
    fun DevEnvironmentManager.findEnvironment(environmentId: DevEnvironmentId): DevEnvironment? {
        return findProvider(environmentId.providerId, providers.value)?.let { provider ->
            provider.environments.value?.let { findEnvironment(environmentId, it) }
        }
    }

    fun DevEnvironmentManager.findProvider(providerId: DevEnvironmentProviderId): DevEnvironmentProvider? =
        findProvider(providerId, providers.value)

    /**
     * The search re-runs on every new provider list, so the flow emits null while the provider is
     * absent and the new instance once it appears.
     */
    fun DevEnvironmentManager.providerState(providerId: DevEnvironmentProviderId): StateFlow<DevEnvironmentProvider?> {
        return providers.mapState { it.firstOrNull { provider -> provider.id == providerId } }
    }

    fun DevEnvironmentManager.environmentState(environmentId: DevEnvironmentId): StateFlow<DevEnvironment?> {
        // flatMapState follows the environments flow of whichever provider is current; with no
        // provider, a constant null flow is used instead.
        return providerState(environmentId.providerId).flatMapState { provider ->
            provider?.environments?.mapState { environments ->
                environments?.firstOrNull { environment -> environment.id == environmentId }
            } ?: SingleStateFlow(null)
        }
    }

    /**
     * Environments that are reachable, active and have a connected agent, across all providers.
     */
    val DevEnvironmentManager.activeEnvironments: StateFlow<List<DevEnvironment>>
        get() = providers.flatMapState { providersList ->
            if (providersList.isEmpty()) {
                // An empty provider list gives an empty list directly instead of combining zero
                // flows.
                MutableStateFlow(listOf())
            } else {
                // Each provider contributes its own filtered list, and these lists are
                // concatenated in provider order.
                combineStates(providersList.map { provider ->
                    provider.environments.flatMapState { environments ->
                        val environmentsFlows = environments.orEmpty().map {
                            // An environment that is reachable, Active and has a Connected agent
                            // maps to itself; any other combination, such as Active with a
                            // disconnected agent, maps to null.
                            combineStates(it.state, it.agentState) { state: RemoteEnvironmentState, agentState: AgentState ->
                                if (!state.isReachable || state != StandardRemoteEnvironmentState.Active || agentState != StandardAgentState.Connected) {
                                    return@combineStates null
                                }
                                it
                            }
                        }
                        // A provider with no environments, including a null list turned empty by
                        // orEmpty, contributes an empty list.
                        if (environmentsFlows.isEmpty()) {
                            MutableStateFlow(listOf())
                        } else {
                            // Nulls from rejected environments are dropped here, so only active
                            // environments remain.
                            combineStates(environmentsFlows) { states: List<DevEnvironment?> ->
                                states.toList().filterNotNull()
                            }
                        }
                    }
                }) { array: List<List<DevEnvironment>> ->
                    array.flatten()
                }
            }
        }
}
