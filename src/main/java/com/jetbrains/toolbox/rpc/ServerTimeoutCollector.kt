package com.jetbrains.toolbox.rpc

import kotlinx.coroutines.flow.FlowCollector

/*
 * Records the time of each keep-alive ping received from the server, so the client can know that the connection is still up
 */
internal class ServerTimeoutCollector(private val client: RemoteToolboxRpcClient) : FlowCollector<Unit> {
  override suspend fun emit(value: Unit) {
    // Each ping from the server is stamped with the client's current time.
    client.serverTimeoutFlow.emit(client.clock.now())
  }
}
