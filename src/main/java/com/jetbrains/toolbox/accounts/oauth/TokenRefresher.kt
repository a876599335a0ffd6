/*
 * Contract for turning an account's previous token into a refreshed token or a failed lookup.
 */
package com.jetbrains.toolbox.accounts.oauth

import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.LookupResult
import com.jetbrains.toolbox.accounts.SecureAccountToken

interface TokenRefresher<A : Account, SAT : SecureAccountToken> {
  suspend fun refresh(account: A, previousToken: SAT): LookupResult<SAT>
}
