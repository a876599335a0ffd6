package com.jetbrains.toolbox.rpc

/**
 * The questions the handshake asks the user on the client's side.
 */
interface ClientDecisions {
    /**
     * Another user is connected to the agent: true disconnects them and connects this client.
     */
    suspend fun shouldKickUsersAndConnect(userIdentity: String): Boolean

    /**
     * The running agent can't serve this client: true closes it and deploys this client's agent.
     */
    suspend fun shouldCloseAgentAndRedeploy(concurrentUserIdentity: String?): Boolean
}
