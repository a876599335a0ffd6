/*
 * Tracks the Toolbox agent for each devcontainer, keyed by its id, using two concurrent maps that
 * both public methods share. launchToolboxAgent builds a DevcontainerEnvironment the first time an
 * id is seen and passes it that id's state flow. getToolboxAgentState returns a read-only view of
 * the same per-id flow, so the order of the two calls does not matter: either one creates the flow
 * in the Initial state.
 */
package com.jetbrains.toolbox.devcontainers.agent

import com.jetbrains.toolbox.devcontainers.Devcontainer
import com.jetbrains.toolbox.devcontainers.Devcontainers
import com.jetbrains.toolbox.devcontainers.gateway.GatewayServices
import com.jetbrains.toolbox.devcontainers.launcher.DevcontainerEnvironment
import com.jetbrains.toolbox.devcontainers.launcher.DevcontainersConnectionFactory
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.RawInterfaces
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DevcontainerToolboxAgents(private val devcontainersConnectionFactory: DevcontainersConnectionFactory, private val gatewayServices: GatewayServices, private val coroutineScope: CoroutineScope) {
  companion object {
    private val providerId = DevEnvironmentProviderId(Devcontainers.pluginId.id)
  }

  /**
   * One state flow per devcontainer id. It is created on first use by either public method and is
   * never removed.
   */
  private val states = ConcurrentHashMap<String, MutableStateFlow<State>>()
  private val devcontainerEnvironments = ConcurrentHashMap<String, DevcontainerEnvironment>()

  fun launchToolboxAgent(devcontainer: Devcontainer): StateFlow<State> {
    val id = devcontainer.id
    // Launching again for a known id reuses the stored environment instead of building another.
    val devcontainerEnvironment = devcontainerEnvironments.getOrPut(id) {
      DevcontainerEnvironment(
        providerId,
        coroutineScope,
        devcontainersConnectionFactory,
        providerId,
        devcontainer,
        states.getOrPut(id) { MutableStateFlow(State.Initial) },
        gatewayServices.getClientHandleManager(),
        gatewayServices.getClientConnectionTracker(),
        gatewayServices.getToolToConnectionAssociationManager(),
      )
    }
    return devcontainerEnvironment.toolboxAgentStateFlow
  }

  /**
   * Callers can watch an id here before it is launched.
   */
  fun getToolboxAgentState(devcontainer: Devcontainer) =
    states.getOrPut(devcontainer.id) { MutableStateFlow(State.Initial) }.asStateFlow()


  sealed interface State {
    data object Initial : State

    data class Deploying(private val line: Flow<String?>) : State

    data object Stopped : State

    data class Running(val rawInterfaces: StateFlow<RawInterfaces?>) : State
  }
}
