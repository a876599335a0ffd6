/*
 * Contract for steps that configure a remote instance through an RPC client.
 */
package com.jetbrains.toolbox.gateway.config

import com.jetbrains.toolbox.gateway.DevEnvironment
import kotlinx.rpc.RpcClient

interface RemoteToolboxConfigurationProvider {
    suspend fun configure(rpc: RpcClient, devEnvironment: DevEnvironment)
}
