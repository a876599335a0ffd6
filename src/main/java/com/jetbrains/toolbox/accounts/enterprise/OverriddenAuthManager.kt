/*
 * Routes token lookups for enterprise accounts either to a machine-wide authorization from the
 * enterprise config or, when the config has none, to a fallback AuthManager. Each method reads the
 * config's current value when called, so a config change takes effect on the next call.
 * refreshFlow makes the same choice over time. While an override exists, its event wins. Otherwise
 * fallback events pass through with their expiry capped by the machine config expiry.
 */
package com.jetbrains.toolbox.accounts.enterprise

import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.AuthToken
import com.jetbrains.toolbox.accounts.LookupResult
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.RefreshEvent
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.enterprise.EnterpriseConfig
import kotlin.comparisons.minOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combineTransform
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.shareIn
import kotlinx.datetime.Instant

class OverriddenAuthManager(
    private val enterpriseConfigFlow: StateFlow<EnterpriseConfig?>,
    private val fallback: AuthManager<ToolboxEnterpriseAccount, in OAuthSecureToken>,
    coroutineScope: CoroutineScope
) : AuthManager<ToolboxEnterpriseAccount, OAuthSecureToken> {

    /**
     * combineTransform emits only after both inputs have emitted once. The starting null lets an
     * override event go out before the fallback has produced anything. Consecutive equal events
     * are dropped, and with eager start and no replay, late collectors see only later events.
     */
    override val refreshFlow: SharedFlow<RefreshEvent> =
        combineTransform(
            enterpriseConfigFlow.map { cfg ->
                cfg?.machineConfig?.let { machine ->
                    machine.overriddenAuthorization?.let { auth ->
                        RefreshEvent(null, auth, machine.expiresAt)
                    }
                }
            },
            fallback.refreshFlow.map<RefreshEvent, RefreshEvent?> { it }.onStart { emit(null) }
        ) { overriddenEvent, fallbackEvent ->
            // If Enterprise enforces an override, prefer it; else take fallback.
            val effective = overriddenEvent ?: fallbackEvent?.let {
                // Cap the fallback expiry by the machine config expiry.
                val machineExpiry = enterpriseConfigFlow.value?.machineConfig?.expiresAt
                // Example: a machine expiry of 10:00 and a token expiry of 12:00 give 10:00. If
                // either one is null, the other is kept.
                it.copy(expiresAt = minOfNullable(machineExpiry, it.expiresAt))
            }
            // Null here means there is no override and no fallback event yet, so nothing is
            // emitted.
            effective?.let { emit(it) }
        }.distinctUntilChanged().shareIn(coroutineScope, SharingStarted.Eagerly, 0)

    override suspend fun get(account: ToolboxEnterpriseAccount): LookupResult<AuthToken> {
        val override = enterpriseConfigFlow.value?.machineConfig?.overriddenAuthorization
        if (override != null) return LookupResult.Found(AuthToken(override, null, null, null))
        return fallback.get(account)
    }

    override suspend fun cache(accountId: String, auth: AuthToken) {
        val override = enterpriseConfigFlow.value?.machineConfig?.overriddenAuthorization
        // While an override is active, tokens are not cached, so the fallback receives them only
        // when no override exists.
        override ?: fallback.cache(accountId, auth)
    }

    override suspend fun refreshAndGet(
        account: ToolboxEnterpriseAccount,
        invalidAuth: AuthToken?
    ): LookupResult<AuthToken> {
        val override = enterpriseConfigFlow.value?.machineConfig?.overriddenAuthorization
        // Only a call that reports no invalid token gets the override back.
        if (override != null && invalidAuth == null) {
            return LookupResult.Found(AuthToken(override, null, null, null))
        }
        // If the caller reports a token as invalid while an override is active, the result is
        // NotFound and the fallback is not consulted.
        return override?.let {
            LookupResult.NotFound("Overridden authorization token is invalid")
        } ?: fallback.refreshAndGet(account, invalidAuth)
    }

    override suspend fun store(accountId: String, token: OAuthSecureToken) {
        val override = enterpriseConfigFlow.value?.machineConfig?.overriddenAuthorization
        override ?: fallback.store(accountId, token)
    }

    override suspend fun remove(accountId: String) {
        // Removal always goes to the fallback, even while an override is active.
        fallback.remove(accountId)
    }

    private fun minOfNullable(a: Instant?, b: Instant?): Instant? =
        if (a == null) b else if (b == null) a else minOf(a, b)
}
