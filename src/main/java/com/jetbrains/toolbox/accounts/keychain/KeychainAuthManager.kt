/*
 * Keeps one serialized token per account in a keychain entry named "Toolbox: " plus the service
 * id, and renews it through a TokenRefresher. get reads and decodes the entry, and store encodes a
 * token, announces it, then writes it. refreshAndGet runs refreshes one at a time behind a mutex
 * with a cooldown between them, and rewrites the entry through the keychain's update call.
 * Successful refreshes and stores are emitted on refreshFlow.
 */
package com.jetbrains.toolbox.accounts.keychain

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.AuthToken
import com.jetbrains.toolbox.accounts.LookupResult
import com.jetbrains.toolbox.accounts.RefreshEvent
import com.jetbrains.toolbox.accounts.SecureAccountToken
import com.jetbrains.toolbox.accounts.flatMap
import com.jetbrains.toolbox.accounts.map
import com.jetbrains.toolbox.accounts.oauth.TokenRefresher
import com.jetbrains.toolbox.common.jsonx
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger

/**
 * Delegates re-authentication of tokens to a TokenRefresher instance.
 */
class KeychainAuthManager<A : Account, SAT : SecureAccountToken>(
    serviceId: String,
    private val keychain: Keychain,
    private val tokenRefresher: TokenRefresher<in A, SAT>,
    private val tokenSerializer: KSerializer<SAT>,
    private val clock: Clock,
    private val cooldown: Duration = 500.toDuration(DurationUnit.MILLISECONDS),
) : AuthManager<A, SAT> {
    private val serviceIdForKeychain = "Toolbox: $serviceId"
    /**
     * Earliest time the next refresh may start; DISTANT_PAST lets the first refresh run without
     * waiting.
     */
    private var backOffUntil: Instant = Instant.DISTANT_PAST
    /**
     * Serializes refreshAndGet calls; backOffUntil is read and written only while holding it.
     */
    private val refreshLock = Mutex()
    private val tokenJson = Json(jsonx) {
        prettyPrint = false
    }
    private val _refreshFlow = MutableSharedFlow<RefreshEvent>()
    override val refreshFlow: SharedFlow<RefreshEvent> = _refreshFlow.asSharedFlow()

    override suspend fun get(account: A): LookupResult<AuthToken> =
        keychain.fetchFromKeychain(account.id, serviceIdForKeychain).parseToken().map { AuthToken(it) }

    /**
     * No in-memory cache is kept, so get reads the keychain on every call.
     */
    override suspend fun cache(accountId: String, auth: AuthToken) {}

    override suspend fun refreshAndGet(
        account: A,
        invalidAuth: AuthToken?
    ): LookupResult<AuthToken> =
        refreshLock.withLock {
            // Wait out the cooldown left over from the previous refresh
            delay(backOffUntil - clock.now())
            val newToken = updateUnsafe(account.id) { storedToken ->
                // Another caller has already replaced the token that was rejected. The header is
                // compared: the stored expiry keeps whole seconds only, the rejected one may not.
                if (invalidAuth != null && storedToken.authorizationHeader != invalidAuth.header) {
                    // Not a Found result, so no event is emitted and the caller gets no token from
                    // this call.
                    return@updateUnsafe LookupResult.Unavailable("already fresh")
                }
                tokenRefresher.refresh(account, storedToken)
            }
            // Only a refreshed token is announced; parse failures and "already fresh" results are
            // not.
            if (newToken is LookupResult.Found) {
                _refreshFlow.emit(
                    RefreshEvent(account.id, newToken.value.authorizationHeader, newToken.value.expiresAt)
                )
            }
            val result = newToken.map { AuthToken(it) }
            // Set after every attempt, successful or not, so failed refreshes are also spaced out.
            backOffUntil = clock.now() + cooldown
            result
        }

    override suspend fun store(accountId: String, token: SAT) {
        val data = tokenJson.encodeToString(tokenSerializer, token)
        // Subscribers hear of the new token before the keychain write starts.
        _refreshFlow.emit(RefreshEvent(accountId, token.authorizationHeader, token.expiresAt))
        keychain.writeToKeychain(accountId, data, serviceIdForKeychain)
    }

    override suspend fun remove(accountId: String) {
        keychain.writeToKeychain(accountId, "", serviceIdForKeychain)
    }

    /**
     * Turns a decoding exception into NotFound carrying the exception class and message, so
     * callers get a result rather than a throw.
     */
    private fun LookupResult<String>.parseToken(): LookupResult<SAT> {
        return flatMap { secret ->
            try {
                LookupResult.Found(tokenJson.decodeFromString(tokenSerializer, secret))
            } catch (e: Exception) {
                LookupResult.NotFound("Couldn't parse token: ${e::class.simpleName} ${e.message}")
            }
        }
    }

    // Applies the transform to the stored token and writes the result back to the keychain
    private suspend fun updateUnsafe(
        accountId: String,
        transform: suspend (SAT) -> LookupResult<SAT>
    ): LookupResult<SAT> =
        keychain.updateInKeychain(accountId, serviceIdForKeychain) { storedSecret ->
            val storedToken = try {
                // An unreadable stored secret is logged and ends the update as NotFound before
                // transform runs, so no refresh is attempted.
                tokenJson.decodeFromString(tokenSerializer, storedSecret)
            } catch (e: Exception) {
                Logger.error(e, "Couldn't parse token for account $accountId")
                return@updateInKeychain LookupResult.NotFound("Couldn't parse token: ${e::class.simpleName} ${e.message}")
            }
            // The new token is encoded for storage; the trailing parseToken decodes the returned
            // string back into a token for the caller.
            transform(storedToken).flatMap {
                LookupResult.Found(tokenJson.encodeToString(tokenSerializer, it))
            }
        }.parseToken()
}
