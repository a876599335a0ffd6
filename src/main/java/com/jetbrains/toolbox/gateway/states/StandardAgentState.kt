/*
 * Defines the fixed set of agent connection states, from having no agent to error.
 */
package com.jetbrains.toolbox.gateway.states

enum class StandardAgentState : AgentState {
    NoAgent,
    Disconnected,
    Connecting,
    Connected,
    Error
}
