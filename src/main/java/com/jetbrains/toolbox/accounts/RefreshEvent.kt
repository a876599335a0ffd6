/*
 * Pairs a nullable account id with an authorization header and an optional expiry.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.datetime.Instant

data class RefreshEvent(
    val accountId: String?,
    val authorizationHeader: String,
    val expiresAt: Instant?,
)
