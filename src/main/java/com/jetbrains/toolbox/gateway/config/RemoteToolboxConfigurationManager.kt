/*
 * Runs every configuration provider against the same RPC client and environment, each in its own
 * coroutine.
 */
package com.jetbrains.toolbox.gateway.config

import com.jetbrains.toolbox.gateway.DevEnvironment
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.rpc.RpcClient

class RemoteToolboxConfigurationManager(private val configurationProviders: List<RemoteToolboxConfigurationProvider>) {
    suspend fun configure(rpc: RpcClient, devEnvironment: DevEnvironment) {
        // Returns only after all providers finish; one provider failing cancels the rest.
        coroutineScope {
            configurationProviders.forEach { provider ->
                launch {
                    provider.configure(rpc, devEnvironment)
                }
            }
        }
    }
}
