/*
 * Holds the remote feed as a state flow, refreshed by a suspend call that takes an optional
 * reason.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.flow.StateFlow

internal interface RemoteApplicationsAccess {
    suspend fun updateRemoteFeed(modelUpdateReason: ModelUpdateReason? = null)

    val remoteFeed: StateFlow<RemoteFeed>
}
