/*
 * Builds the RawInterfaces bundle for a dev environment from an RPC client, tunnel connector and
 * coroutine scope that were already created.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.rpc.ToolboxKrpcClient

import kotlinx.coroutines.CoroutineScope

interface RawInterfacesFactory {
  fun createRawInterfaces(devEnvironment: DevEnvironment, rpcClient: ToolboxKrpcClient
                          , tunnelConnector: HostTunnelConnector, scope: CoroutineScope): RawInterfaces
}
