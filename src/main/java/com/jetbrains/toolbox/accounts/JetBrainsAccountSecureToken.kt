/*
 * Holds a JetBrains account's OAuth tokens as an immutable value that serializes to JSON with
 * snake_case keys and an expiry stored as epoch seconds. Instances come from an OAuth2Token and
 * are refreshed with updateFrom, which returns a copy.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.common.serialization.InstantAsEpochSecondsSerializer
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Scope is private yet still serialized, and a JSON object without request_id still decodes
 * because that field defaults to null.
 */
@Serializable
data class JetBrainsAccountSecureToken(
  @SerialName("access_token")
  override val accessToken: String,
  @SerialName("id_token")
  override val idToken: String,
  @SerialName("refresh_token")
  override val refreshToken: String,
  @SerialName("scope")
  private val scope: String,
  @SerialName("token_type")
  val tokenType: String,
  @SerialName("expires_at")
  @Serializable(InstantAsEpochSecondsSerializer::class)
  override val expiresAt: Instant?,
  @SerialName("request_id")
  override val requestId: String? = null
) : SecureAccountToken() {

  /**
   * Every field except expiresAt must be non-null, or the matching !! throws NullPointerException.
   */
  constructor(oAuth2Token: OAuth2Token, requestId: String? = null) : this(
    accessToken = oAuth2Token.accessToken!!,
    idToken = oAuth2Token.idToken!!,
    refreshToken = oAuth2Token.refreshToken!!,
    scope = oAuth2Token.scope!!,
    tokenType = oAuth2Token.tokenType!!,
    expiresAt = oAuth2Token.expiresAt,
    requestId = requestId
  )

  /**
   * Uses the ID token, not the access token: idToken "abc" gives "Bearer abc".
   */
  override val authorizationHeader: String get() = "Bearer $idToken"

  // Values missing from the refreshed token are kept from this one; the expiry is always taken over.
  fun updateFrom(token: OAuth2Token, requestId: String?): JetBrainsAccountSecureToken = copy(
    accessToken = token.accessToken ?: accessToken,
    idToken = token.idToken ?: idToken,
    refreshToken = token.refreshToken ?: refreshToken,
    scope = token.scope ?: scope,
    tokenType = token.tokenType ?: tokenType,
    expiresAt = token.expiresAt,
    requestId = requestId
  )
}
