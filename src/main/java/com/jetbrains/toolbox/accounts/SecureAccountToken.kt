/*
 * Sealed, serializable base for stored account tokens, where subclasses supply header and token
 * values and requestId defaults to null.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
sealed class SecureAccountToken {
  abstract val authorizationHeader: String
  abstract val accessToken: String
  abstract val idToken: String?
  abstract val refreshToken: String
  abstract val expiresAt: Instant?
  open val requestId: String? get() = null
}
