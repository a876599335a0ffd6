package com.jetbrains.toolbox.rpc

import com.jetbrains.toolbox.agentNetworkApi.internal.ServerDisconnectReason
import kotlinx.coroutines.CompletableDeferred
import kotlin.coroutines.CoroutineContext
import kotlinx.rpc.RpcClient

interface ToolboxKrpcClient : RpcClient {
    /**
     * A CompletableDeferred completes once, so only the first reason sticks; await suspends until
     * it is set.
     */
    val serverDisconnectReason: CompletableDeferred<ServerDisconnectReason>

    /**
     * The client's context; its job ends with the connection.
     */
    val coroutineContext: CoroutineContext
}
