/*
 * Serializable token holding an authorization header, optional id and access tokens, and an
 * expiry.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class AuthToken(
  val header: String,
  private val idToken: String?,
  private val accessToken: String?,
  val expiresAt: Instant?,
) {
  /**
   * Builds the snapshot from a secure account token's fields.
   */
  constructor(token: SecureAccountToken) : this(
    token.authorizationHeader,
    token.idToken,
    token.accessToken,
    token.expiresAt
  )
}
