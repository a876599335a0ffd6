/*
 * Keeps a remote instance supplied with JetBrains account credentials over RPC: one child
 * coroutine answers the remote's requests for specific accounts, while the calling coroutine
 * pushes credentials for the current active account whenever it changes. Both share one
 * authentication service proxy.
 */
package com.jetbrains.toolbox.gateway.config

import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.remote.JBAccountData
import com.jetbrains.toolbox.gateway.remote.JBAuthenticationService
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.launch
import kotlinx.rpc.RpcClient
import kotlinx.rpc.withService
import org.tinylog.kotlin.Logger

class JBAccountConfigurationProvider(
    private val jbAccountProvider: JetBrainsAccountProvider
) : RemoteToolboxConfigurationProvider {
    /**
     * Suspends until both streams end; an uncaught exception in either fails the scope and cancels
     * the other.
     */
    override suspend fun configure(rpc: RpcClient, devEnvironment: DevEnvironment) {
        coroutineScope {
            val service = rpc.withService<JBAuthenticationService>()
            launch {
                // Authorize every account the remote instance asks for
                service.authRequests().collect { accountId ->
                    val token = jbAccountProvider.getAuth(accountId, true)
                    // An unknown account id sends nothing.
                    jbAccountProvider.getAccount(accountId)?.let { service.handleCredentials(JBAccountData(it, token)) }
                }
            }
            // Nulls and expired accounts are dropped before any token is fetched.
            jbAccountProvider.activeAccount.filterNotNull()
                .filter { !it.expired }
                .mapLatest { account ->
                    try {
                        val token = jbAccountProvider.getAuth(account.id)
                        JBAccountData(account, token)
                    } catch (ex: Exception) {
                        // The catch also sees cancellation; this rethrows it instead of logging it
                        // as a warning.
                        currentCoroutineContext().ensureActive()
                        Logger.warn(ex, "Couldn't send JB account credentials to Remote Toolbox instance due to exception")
                        null
                    }
                }.filterNotNull()
                .collectLatest {
                    service.handleCredentials(it)
                }
        }
    }
}
