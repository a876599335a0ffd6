/*
 * Holds the snapshot the UI draws for one remote dev environment: its identity, icon, colors and
 * state values, plus flows for bandwidth and actions that keep changing after the snapshot is
 * built. The derived flags are computed once, when the object is built, from the two state values.
 * So a new instance is needed whenever either state changes.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState
import com.jetbrains.toolbox.api.remoteDev.states.StandardRemoteEnvironmentState
import com.jetbrains.toolbox.gateway.BackgroundColors
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.ThemeColor
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.gateway.ui.LowResourceWarning
import com.jetbrains.toolbox.platform.image.ImageData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

data class RemoteEnvironmentViewState(
  val id: DevEnvironmentId,
  val devEnvironmentProviderId: DevEnvironmentProviderId,
  val name: String,
  val icon: ImageData?,
  val environmentState: RemoteEnvironmentState,
  val bandwidthUsage: Flow<RemoteEnvironmentBandwidthUsageViewState?>,
  val agentState: AgentState,
  val description: EnvironmentDescription,
  val actions: StateFlow<List<ActionModel>>,
  val backgroundColors: BackgroundColors,
  val secondaryInformation: String? = null,
  val lowResourcesWarning: LowResourceWarning? = null,
  val islandColors: ThemeColor,
) {

  /**
   * True when either the environment or the agent reports Error. For example, a running
   * environment whose agent has failed still counts as errored.
   */
  val inErrorState: Boolean =
    environmentState == StandardRemoteEnvironmentState.Error ||
      agentState == StandardAgentState.Error

  /**
   * Only the agent state decides this; the environment state is not checked.
   */
  private val isConnected: Boolean =
    agentState == StandardAgentState.Connected
}
