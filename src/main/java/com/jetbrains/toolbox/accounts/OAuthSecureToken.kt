/*
 * Holds an OAuth token as a serializable account token: it is built from an OAuth2Token response,
 * and later responses are merged into an immutable copy. Stored field names are snake_case, and
 * the expiry is stored as epoch seconds.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.common.serialization.InstantAsEpochSecondsSerializer
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OAuthSecureToken(
    @SerialName("access_token") override val accessToken: String,
    @SerialName("refresh_token") override val refreshToken: String,
    private val scope: String?,
    @SerialName("token_type") val tokenType: String,
    @SerialName("expires_at") @Serializable(with = InstantAsEpochSecondsSerializer::class)
    override val expiresAt: Instant?
) : SecureAccountToken() {
    /**
     * Throws IllegalArgumentException if the access token, refresh token or token type is absent,
     * while scope and expiry may be null.
     */
    constructor(oAuth2Token: OAuth2Token) : this(
        oAuth2Token.accessToken ?: throw IllegalArgumentException("accessToken is missing but required by https://www.rfc-editor.org/rfc/rfc6749.html#section-5.1"),
        oAuth2Token.refreshToken ?: throw IllegalArgumentException("refreshToken is missing but needed"),
        oAuth2Token.scope,
        oAuth2Token.tokenType ?: throw IllegalArgumentException("tokenType is missing but required by https://www.rfc-editor.org/rfc/rfc6749.html#section-5.1"),
        oAuth2Token.expiresAt
    )

    /**
     * Declared outside the constructor, so the copy made in updateFrom does not carry it over.
     */
    override var idToken: String? = null
        private set

    /**
     * An empty token type yields the bare access token, while type "Bearer" with token "abc" gives
     * "Bearer abc".
     */
    override val authorizationHeader: String
        get() = if (tokenType.isEmpty()) accessToken else "$tokenType $accessToken"

    /**
     * Fields missing from the response keep their current values, but expiresAt is always
     * replaced, so a response without an expiry clears it.
     */
    fun updateFrom(token: OAuth2Token): OAuthSecureToken {
        return copy(
            accessToken = token.accessToken ?: accessToken,
            refreshToken = token.refreshToken ?: refreshToken,
            scope = token.scope ?: scope,
            tokenType = token.tokenType ?: tokenType,
            expiresAt = token.expiresAt,
        )
    }

}
