package com.jetbrains.toolbox.agentNetworkApi.enterprise

import com.jetbrains.toolbox.accounts.AuthToken
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

/**
 * Hands the app's organisation sign-in to the agent.
 */
@Rpc
interface EnterpriseAuthenticationService {
    suspend fun joinOrganization(organizationUrl: String, configData: ByteArray, refreshToken: AuthToken)

    suspend fun leaveOrganization()

    /**
     * Ids of the accounts whose token the agent needs refreshed.
     */
    fun tokenRefreshRequests(): Flow<String>
}
