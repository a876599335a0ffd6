package com.jetbrains.toolbox.api.core.auth

/**
 * An account and whether its sign-in has expired.
 */
data class AccountWithStatus<A : Account>(val account: A, val expired: Boolean)
