package com.jetbrains.toolbox.accounts.oauth

import com.jetbrains.toolbox.common.serialization.DurationAsWholeSecondsSerializer
import kotlin.time.Duration
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * A token endpoint's reply (RFC 6749, section 5.1). [expiresAt] is not part of the reply: the
 * client sets it from [expiresIn] and the time of the request.
 */
@Serializable
data class OAuth2Token(
    @SerialName("access_token") val accessToken: String? = null,
    @SerialName("id_token") val idToken: String? = null,
    @SerialName("refresh_token") val refreshToken: String? = null,
    val scope: String? = null,
    @SerialName("token_type") val tokenType: String? = null,
    @SerialName("expires_in") @Serializable(with = DurationAsWholeSecondsSerializer::class) val expiresIn: Duration? = null,
    @Transient val expiresAt: Instant? = null,
    @SerialName("refresh_expires_in") @Serializable(with = DurationAsWholeSecondsSerializer::class) val refreshExpiresIn: Duration? = null,
)
