package com.jetbrains.toolbox.gateway.states

/**
 * The state of an environment's agent connection.
 */
sealed interface AgentState
