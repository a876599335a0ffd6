/*
 * Binds the constant API info object as the provider singleton in Koin, without creating it at
 * container start.
 */
package com.jetbrains.toolbox.agentNetworkApiUtils

import org.koin.dsl.module

val agentNetworkApiUtilsModule = module(createdAtStart = false) {
    single<AgentNetworkApiInfoProvider> { AgentNetworkApiInfo }
}
