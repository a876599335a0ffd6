/*
 * Models the outcome of an RPC connection attempt: either a usable client, or the failed handshake
 * result.
 */
package com.jetbrains.toolbox.rpc

import com.jetbrains.toolbox.rpc.model.HandshakeResult

sealed interface RpcConnectionResult {
    data class Success(val client: ToolboxKrpcClient) : RpcConnectionResult
    data class Failure(val handshakeFailure: HandshakeResult.Failed) : RpcConnectionResult
}
