/*
 * Holds a serializable OAuth2 token for an account, with expiresAt stored as epoch seconds. It is
 * built from an OAuth2Token, and each later OAuth2Token response is merged into an immutable copy.
 * It also formats the Authorization header value from the token type and access token.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.common.serialization.InstantAsEpochSecondsSerializer
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class PluginSecureToken(
    override val accessToken: String,
    override val refreshToken: String,
    @Serializable(with = InstantAsEpochSecondsSerializer::class)
    override val expiresAt: Instant?,
    val tokenType: String,
    override val idToken: String? = null,
    val scope: String? = null,
    val refreshExpiresInSeconds: Long? = null,
) : SecureAccountToken() {
    /**
     * Throws IllegalArgumentException when accessToken, refreshToken or tokenType is null, while
     * the other fields may stay null. refreshExpiresIn is truncated to whole seconds, so 90.7
     * seconds is stored as 90.
     */
    constructor(oAuth2Token: OAuth2Token) : this(
        accessToken = oAuth2Token.accessToken
            ?: throw IllegalArgumentException("accessToken is missing but required by https://www.rfc-editor.org/rfc/rfc6749.html#section-5.1"),
        refreshToken = oAuth2Token.refreshToken
            ?: throw IllegalArgumentException("refreshToken is missing but needed"),
        expiresAt = oAuth2Token.expiresAt,
        tokenType = oAuth2Token.tokenType
            ?: throw IllegalArgumentException("tokenType is missing but required by https://www.rfc-editor.org/rfc/rfc6749.html#section-5.1"),
        idToken = oAuth2Token.idToken,
        scope = oAuth2Token.scope,
        refreshExpiresInSeconds = oAuth2Token.refreshExpiresIn?.inWholeSeconds,
    )

    /**
     * An empty tokenType gives the bare access token, while tokenType "Bearer" with accessToken
     * "abc" gives "Bearer abc".
     */
    override val authorizationHeader: String
        get() = if (tokenType.isEmpty()) accessToken else "$tokenType $accessToken"

    /**
     * Returns a new instance and leaves this one unchanged, so an omitted expiry clears the stored
     * one.
     */
    fun updateFrom(token: OAuth2Token): PluginSecureToken =
        copy(
            // Values missing from the new token keep their current ones; expiry data is always taken from the new token
            accessToken = token.accessToken ?: this.accessToken,
            refreshToken = token.refreshToken ?: this.refreshToken,
            expiresAt = token.expiresAt,
            tokenType = token.tokenType ?: this.tokenType,
            idToken = token.idToken ?: this.idToken,
            scope = token.scope ?: this.scope,
            refreshExpiresInSeconds = token.refreshExpiresIn?.inWholeSeconds,
        )
}
