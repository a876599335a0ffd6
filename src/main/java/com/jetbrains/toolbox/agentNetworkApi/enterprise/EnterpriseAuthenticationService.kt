package com.jetbrains.toolbox.agentNetworkApi.enterprise

import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

/**
 * Hands the app's organisation sign-in to the agent.
 */
@Rpc
interface EnterpriseAuthenticationService {
    suspend fun joinOrganization(organizationUrl: String, configData: String, refreshToken: String)

    suspend fun leaveOrganization()

    /**
     * Ids of the accounts whose token the agent needs refreshed.
     */
    fun tokenRefreshRequests(): Flow<String>
}
