package com.jetbrains.toolbox.rpc

/**
 * The app's side of a connection to an agent.
 */
interface RemoteToolboxClient {
    /**
     * Runs the handshake and, when it succeeds, connects the RPC client.
     */
    suspend fun connect(): RpcConnectionResult
}
