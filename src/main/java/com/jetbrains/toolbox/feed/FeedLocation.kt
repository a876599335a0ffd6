/*
 * A serializable feed address: the URL goes through an interning serializer, the authenticator is
 * stored under the key auth, and skipping unauthorized updates is off by default.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FeedLocation(
    @Serializable(with = FeedInterningStringSerializer::class)
    val url: String,
    @SerialName("auth") private val authenticator: Authenticator? = null,
    val shouldSkipUpdateWhenUnauthorized: Boolean = false
)
