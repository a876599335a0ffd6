package com.jetbrains.toolbox.accounts.jba

import com.jetbrains.toolbox.common.jsonx
import java.util.Base64
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The claims of an account's OpenID Connect id token that the app reads.
 */
@Serializable
data class OIDCToken(
    val sub: String,
    @SerialName("account_id") val accountId: String? = null,
    @SerialName("account_uid") val accountUid: String = sub,
    val name: String? = null,
    @SerialName("preferred_username") val jbaLogin: String? = null,
    val email: String? = null,
    @SerialName("linked_emails") val linkedEmails: List<String>? = null,
) {
    val fullName: String? get() = name
}

/**
 * Decodes the payload of a JWT without checking its signature: the token came straight from the
 * token endpoint over TLS. Throws when the string is no JWT.
 */
fun String.parseOIDCToken(): OIDCToken {
    val payload = split('.').getOrNull(1) ?: throw IllegalArgumentException("Not a JWT")
    return jsonx.decodeFromString(OIDCToken.serializer(), String(Base64.getUrlDecoder().decode(payload), Charsets.UTF_8))
}
