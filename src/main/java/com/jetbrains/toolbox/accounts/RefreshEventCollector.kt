/*
 * Records each refresh event in the scheduler's expiry map by storing the new expiry, or dropping
 * the entry when the event carries none.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.coroutines.flow.FlowCollector
import org.tinylog.kotlin.Logger

internal class RefreshEventCollector(
  private val accountProvider: AccountProvider<*>,
  private val scheduler: TokenRefreshScheduler<*, *>,
) : FlowCollector<RefreshEvent> {
  override suspend fun emit(value: RefreshEvent) {
    val expiresAt = value.expiresAt
    // If the event has no account id, it falls back to the only account; with zero or several
    // accounts the event is ignored.
    val accountId = value.accountId ?: accountProvider.accounts.value.singleOrNull()?.id

    if (expiresAt != null) {
      if (accountId != null) {
        Logger.trace("Storing new expiration time $expiresAt for account $accountId")
        scheduler.accountIdToExpiresAt[accountId] = expiresAt
      }
    } else if (accountId != null) {
      scheduler.accountIdToExpiresAt.remove(accountId)
    }
  }
}
