/*
 * Removes a logged-out account from the scheduler's expiry map, so its token is no longer
 * refreshed.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.coroutines.flow.FlowCollector

internal class LoggedOutCollector(
  private val scheduler: TokenRefreshScheduler<*, *>,
) : FlowCollector<AuthEvent.LoggedOut> {
  override suspend fun emit(value: AuthEvent.LoggedOut) {
    scheduler.accountIdToExpiresAt.remove(value.account.id)
  }
}
