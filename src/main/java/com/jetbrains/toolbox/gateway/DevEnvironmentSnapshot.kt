/*
 * Bundles an environment's remote state, agent state, description and name into one immutable
 * value.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState
import com.jetbrains.toolbox.gateway.states.AgentState

data class DevEnvironmentSnapshot(
  val environment: RemoteEnvironmentState,
  val agent: AgentState,
  val description: EnvironmentDescription,
  val name: String
)
