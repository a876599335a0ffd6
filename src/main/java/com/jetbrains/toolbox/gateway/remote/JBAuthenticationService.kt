package com.jetbrains.toolbox.gateway.remote

import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

/**
 * Hands the app's account sign-in to the agent.
 */
@Rpc
interface JBAuthenticationService {
    /**
     * Ids of the accounts whose token the agent needs refreshed.
     */
    fun authRequests(): Flow<String>

    suspend fun handleCredentials(data: JBAccountData)
}
