/*
 * Serializable record of an authenticator's source and token type, both read through
 * FeedInterningStringSerializer.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serialized keys "type" and "token_type" map to source and tokenType.
 */
@Serializable
data class Authenticator(
    @SerialName("type") @Serializable(FeedInterningStringSerializer::class) val source: String,
    @SerialName("token_type") @Serializable(FeedInterningStringSerializer::class) val tokenType: String,
)
