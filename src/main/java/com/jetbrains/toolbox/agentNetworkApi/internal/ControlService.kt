package com.jetbrains.toolbox.agentNetworkApi.internal

import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

/**
 * The connection's own service: binding, keepalive and the reasons for a disconnect.
 */
@Rpc
interface ControlService {
    suspend fun sendClientDisconnect(reason: ClientDisconnectReason)

    /**
     * Returns once the server decides to end the connection.
     */
    suspend fun getServerDisconnectReason(): ServerDisconnectReason

    suspend fun serverReasonReceived()

    /**
     * Binds the client; returns the names of the services once they are registered.
     */
    suspend fun awaitServicesRegistered(): List<String>

    /**
     * Each side sends a tick every second; a side that hears nothing for a while drops the
     * connection.
     */
    fun keepalive(clientFlow: Flow<Unit>): Flow<Unit>
}
