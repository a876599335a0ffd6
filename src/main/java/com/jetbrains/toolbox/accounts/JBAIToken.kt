/*
 * Holds one token string as a kotlinx-serializable account token, with its expiry stored as an
 * ISO-8601 timestamp.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * Unless passed separately, the header, access and refresh tokens all reuse the one string, and
 * the id token stays null.
 */
@Serializable
class JBAIToken(private val token: String,
                @Serializable(with = InstantIso8601Serializer::class) override val expiresAt: Instant,
                override val authorizationHeader: String = token,
                override val accessToken: String = token,
                override val idToken: String? = null,
                override val refreshToken: String = token,
                val tokenType: String = "") : SecureAccountToken()
