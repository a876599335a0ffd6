package com.jetbrains.toolbox.accounts

import kotlinx.coroutines.flow.SharedFlow

/**
 * Communicates with the authorization server to fetch user credentials
 */
interface AuthManager<A : Account, SAT : SecureAccountToken> {

    /**
     * Stores a token in [CredentialsStore]
     */
    suspend fun store(key: String, token: SAT)

    /**
     * Removes a token from [CredentialsStore]
     * after that an [AccountProvider.authEventsFlow] is posted with [AuthEvent.LoggedOut]
     */
    suspend fun remove(key: String)

    /**
     * Token updates flow
     */
    val refreshFlow: SharedFlow<RefreshEvent>

    /**
     * Retrieves an access token for an account.
     *
     * Returns a malformed token error
     * when the token does not have the access token or refresh token fields
     *
     * If the access token is expired,
     * it is refreshed using the refresh token [refreshAndGet] and posted to [refreshFlow]
     *
     * Returns a [LookupResult] error
     * when the access token is expired and [refreshAndGet] failed
     */
    suspend fun get(account: A): LookupResult<AuthToken>

    /**
     * Takes a plain [AuthToken] under [key], unlike [store], which takes the secure [SAT] type.
     */
    suspend fun cache(key: String, token: AuthToken)

    /**
     * Refreshes the access token of an [account] using the refresh token
     * If [token] is not null, it is refreshed instead of the stored one
     *
     * Refreshed token is posted to [refreshFlow]
     *
     * Returns a [LookupResult] error
     * when the refresh fails
     */
    suspend fun refreshAndGet(account: A, token: AuthToken? = null): LookupResult<AuthToken>
}
