/*
 * Wraps another AuthManager with an in-memory map from account id to AuthToken, so repeated
 * lookups are served from the map, which is filled or cleared from the origin's results. Every
 * public operation runs under one Mutex, so map access and calls into origin happen one at a time.
 * The private Unsafe helpers expect the caller to already hold that lock. Refresh events from
 * origin are forwarded into this manager's own flow, next to the events emitted when a token is
 * cached directly.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Exposes the cached interface of the [origin] [AuthManager].
 *
 * @property origin  the actual [AuthManager], whose operations will be wrapped.
 * @property refreshOnFirstGet  whether to refresh the auth info in case the auth
 *           is being requested first time.
 * @param coroutineScope  the scope in which refresh events of [origin] are forwarded.
 */
class CachingAuthManager<A : Account, SAT : SecureAccountToken>(
        private val origin: AuthManager<A, in SAT>,
        private val refreshOnFirstGet: Boolean,
        coroutineScope: CoroutineScope
) : AuthManager<A, SAT> {

    private val lock = Mutex()
    private val accountIdToAuth = hashMapOf<String, AuthToken>()
    private val _refreshFlow = MutableSharedFlow<RefreshEvent>()
    override val refreshFlow: SharedFlow<RefreshEvent> = _refreshFlow.asSharedFlow()

    init {
        // The collection lasts as long as coroutineScope, and origin's events are passed on
        // unchanged.
        coroutineScope.launch { origin.refreshFlow.collect(_refreshFlow) }
    }

    override suspend fun get(account: A): LookupResult<AuthToken> = lock.withLock {
        val response = accountIdToAuth[account.id]
        if (response != null) return LookupResult.Found(response)
        // On a cache miss, refreshOnFirstGet chooses between a refresh through origin, which also
        // evicts the entry on NotFound, and a plain origin lookup.
        if (refreshOnFirstGet) {
            refreshCacheAndGetUnsafe(account, null)
        } else {
            getCacheAndGetUnsafe(account)
        }
    }

    override suspend fun cache(accountId: String, auth: AuthToken) {
        lock.withLock {
            accountIdToAuth[accountId] = auth
            // The event is emitted while the lock is held, so when the emit suspends for
            // subscribers, other operations wait too.
            _refreshFlow.emit(RefreshEvent(accountId, auth.header, auth.expiresAt))
        }
    }

    override suspend fun refreshAndGet(account: A, invalidAuth: AuthToken?): LookupResult<AuthToken> {
        return lock.withLock {
            // If the map holds a token different from the caller's invalid one, another caller
            // already refreshed it. For example, passing expired T1 while the map holds T2 returns
            // Found(T2) without calling origin.
            if (invalidAuth != null) {
                val storedAuth = accountIdToAuth[account.id]
                if (storedAuth != null && storedAuth != invalidAuth) return LookupResult.Found(storedAuth)
            }
            refreshCacheAndGetUnsafe(account, invalidAuth)
        }
    }

    override suspend fun store(accountId: String, token: SAT) {
        return lock.withLock {
            origin.store(accountId, token)
            accountIdToAuth[accountId] = AuthToken(token)
        }
    }

    override suspend fun remove(accountId: String) {
        lock.withLock {
            accountIdToAuth.remove(accountId)
            origin.remove(accountId)
        }
    }

    /**
     * The caller must hold lock.
     */
    private suspend fun refreshCacheAndGetUnsafe(account: A, invalidAuth: AuthToken?): LookupResult<AuthToken> {
        val response = origin.refreshAndGet(account, invalidAuth)
        if (response is LookupResult.Found) accountIdToAuth[account.id] = response.value
        if (response is LookupResult.NotFound) accountIdToAuth.remove(account.id)
        return response
    }

    private suspend fun getCacheAndGetUnsafe(account: A): LookupResult<AuthToken> {
        val response = origin.get(account)
        if (response is LookupResult.Found) accountIdToAuth[account.id] = response.value
        return response
    }

}
