package com.jetbrains.toolbox.rpc

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * Creates a [StateFlow] that is backed by a RPC service.
 *
 * @param publishCoroutineScope The scope that is used to publish the state flow.
 *
 * @param rpcStateFlowFactory A supplier that creates a flow that emits newly received values from the remote service.
 */
suspend inline fun <T> createRPCBackedStateFlow(
    publishCoroutineScope: CoroutineScope,
    crossinline rpcStateFlowFactory: suspend () -> Flow<T>
): StateFlow<T> {
    // stateIn suspends until the remote flow emits its first value, so this never returns if that
    // flow stays empty.
    return rpcStateFlowFactory().stateIn(publishCoroutineScope)
}
