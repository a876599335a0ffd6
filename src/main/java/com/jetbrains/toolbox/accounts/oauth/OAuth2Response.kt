package com.jetbrains.toolbox.accounts.oauth

import com.jetbrains.toolbox.common.extensions.parseQuery
import java.net.URI
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The authorization server's answer that comes back through the redirect URL (RFC 6749, 4.1.2).
 */
@Serializable
data class OAuth2Response(
    val state: String? = null,
    val code: String? = null,
    val error: String? = null,
    @SerialName("error_description") val errorDescription: String? = null,
    @SerialName("error_uri") val errorUri: String? = null,
    @SerialName("redirect_uri") val redirectUri: String? = null,
)

/** Reads the answer from the query of the redirect URL the app was opened with. */
fun URI.toOAuthResponse(): OAuth2Response {
    val query = parseQuery()
    return OAuth2Response(
        state = query["state"],
        code = query["code"],
        error = query["error"],
        errorDescription = query["error_description"],
        errorUri = query["error_uri"],
    )
}
