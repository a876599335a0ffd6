/*
 * Tracks each account's token expiry in a shared concurrent map and refreshes tokens shortly
 * before they expire. Three coroutines launched on construction share that map: one fills it from
 * refresh events, one removes logged-out accounts, and a loop refreshes or drops due entries every
 * two minutes. They run as long as the given scope.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.logPrefixContext
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.tinylog.kotlin.Logger

class TokenRefreshScheduler<A : Account, SAT : SecureAccountToken>(
  accountProvider: AccountProvider<out A>,
  authManager: AuthManager<A, in SAT>,
  clock: Clock,
  coroutineScope: CoroutineScope,
) {
  private val EXPIRATION_CHECK_INTERVAL = 2.minutes

  internal val accountIdToExpiresAt = ConcurrentHashMap<String, Instant>()

  init {
    with(coroutineScope) {
      launch { authManager.refreshFlow.collect(RefreshEventCollector(accountProvider, this@TokenRefreshScheduler)) }

      // Periodically refreshes tokens that expire before the next check
      launch(logPrefixContext("Token refresh") + CoroutineName("Token refresh")) {
        while (true) {
          delay(EXPIRATION_CHECK_INTERVAL)

          try {
            // An entry is due if it expires before the next check; for example, at 10:00 anything
            // expiring before 10:02 is refreshed now. filterValues builds a new map, so removals
            // inside the loop do not disturb iteration.
            val accountsWithExpiredTokens = accountIdToExpiresAt.filterValues { it < clock.now().plus(EXPIRATION_CHECK_INTERVAL) }

            for (accountIdToExpiration in accountsWithExpiredTokens) {
              val accountId = accountIdToExpiration.key

              val account = accountProvider.getAccount(accountId)
              // Missing or expired accounts cannot be refreshed, so both their expiry entry and
              // stored token are dropped.
              if (account != null && !account.expired) {
                Logger.info("Refreshing token for account ${account.id} before it expires")
                authManager.refreshAndGet(account)
              } else {
                Logger.trace("Skipping refresh and removing token as account $accountId is missing or expired")
                accountIdToExpiresAt.remove(accountId)
                authManager.remove(accountId)
              }
            }
          } catch (e: Exception) {
            // Rethrows when the scope is cancelled, so cancellation stops the loop instead of
            // being logged and retried.
            currentCoroutineContext().ensureActive()
            Logger.error(e, "Failed to check and refresh expiring tokens")
          }
        }
      }

      launch {
        accountProvider.authEvent
          .filterIsInstance<AuthEvent.LoggedOut>()
          .collect(LoggedOutCollector(this@TokenRefreshScheduler))
      }
    }
  }
}
