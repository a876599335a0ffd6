/*
 * Contract for one kind of account source. It publishes its accounts and auth state as flows,
 * issues tokens, handles logout and login cancellation, and supplies a network interceptor.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.network.AuthInterceptor
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface AccountProvider<A : Account> : ProtocolHandler {
    val displayName: String

    val accounts: StateFlow<List<A>>

    val authEvent: SharedFlow<AuthEvent>

    suspend fun getAuth(accountId: String, forceRefresh: Boolean = false): AuthToken

    suspend fun logout(accountId: String)

    /**
     * Reads the current snapshot and returns null when no id matches.
     */
    fun getAccount(id: String) = accounts.value.firstOrNull { it.id == id }

    fun tryLoadAccounts(loadedAccounts: List<Account>)

    val authState: StateFlow<String?>

    fun cancelLogin()

    val interceptor: AuthInterceptor
}
