package com.jetbrains.toolbox.api.remoteDev.connection

/**
 * Opens the connection to the agent, and closes it.
 */
interface AgentConnectionHandle {
    suspend fun getAgentConnection(): AgentConnection

    suspend fun close()
}
