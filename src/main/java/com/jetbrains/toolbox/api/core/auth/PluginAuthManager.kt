package com.jetbrains.toolbox.api.core.auth

import kotlinx.coroutines.flow.SharedFlow

/**
 * Signs a plugin's accounts in and out and hands out their tokens.
 */
interface PluginAuthManager<A : Account, LoginConfiguration> {
    val events: SharedFlow<AuthEvent>

    val accountsWithStatus: List<AccountWithStatus<A>>

    /**
     * Starts a sign-in and gives the URL to open in the browser.
     */
    fun initiateLogin(loginConfiguration: LoginConfiguration): String

    /**
     * Ends a sign-in with the code the user brings back.
     */
    suspend fun login(authConfig: LoginConfiguration, code: String): Boolean

    fun logout(accountId: String)

    /**
     * @throws LoginException when the account must sign in again
     * @throws NetworkException when the server can't be reached
     */
    suspend fun getToken(accountId: String, forceRefresh: Boolean): OAuthToken
}
