/*
 * Describes a live connection to a dev environment: a completable job, a deferred result that may
 * be null, a flow of transport statistics, and operations to cancel it or wait for it to end.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.rpc.TransportStatistics
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.StateFlow

interface EnvironmentConnection {
    val connectionJob: CompletableJob

    val result: Deferred<ConnectionResult?>

    val transportStats: StateFlow<TransportStatistics?>

    fun cancel()

    fun cancelledManually(): Boolean

    suspend fun awaitConnectionTermination()
}
