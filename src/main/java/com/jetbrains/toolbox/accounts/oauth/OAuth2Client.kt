/*
 * The constructor draws the PKCE challenge, verifier and state once. getAuthUrl then puts the
 * challenge and state into the browser URL, and fetchFromCode checks the returned state and sends
 * the verifier with the code. The two calls must therefore use the same client instance.
 * fetchFromCode validates the answer before any network call, posts either form or JSON, and turns
 * a failed reply into a rejection when the server names an error.
 */
package com.jetbrains.toolbox.accounts.oauth

import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.AuthorizationRejectionException
import com.jetbrains.toolbox.api.core.auth.ContentType
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.network.session
import java.net.URLEncoder
import kotlin.coroutines.coroutineContext
import kotlinx.datetime.Clock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.tinylog.kotlin.Logger

/**
 * One authorization-code login with PKCE (RFC 6749 and RFC 7636): builds the URL to open in the
 * browser, then trades the code that comes back for tokens. The token request runs on the
 * download session of the calling coroutine.
 */
class OAuth2Client(
    val authConfiguration: AuthConfiguration,
    private val securityCodeProvider: SecurityCodeProvider,
    private val clock: Clock,
) {
    val baseUrl: String? get() = authConfiguration.baseUrl

    /**
     * These are drawn once per client and shared by the URL and the token request. A new login
     * attempt needs a new client.
     */
    private val codeChallenge: String = securityCodeProvider.newCodeChallenge()
    private val codeVerifier: String = securityCodeProvider.codeVerifier
    /**
     * The provider holds the state itself, so newState must run before state is read.
     */
    private val state: String = securityCodeProvider.run { newState(); state }

    /**
     * The values of authParams are put in the URL as they are, so they may already be encoded.
     */
    fun getAuthUrl(): String {
        // The entries added after authParams replace any authParams entry with the same name.
        val params = buildMap {
            putAll(authConfiguration.authParams)
            put("state", state)
            put(authConfiguration.codeChallengeParamName, codeChallenge)
            authConfiguration.codeChallengeMethod?.let { put("code_challenge_method", it) }
            // Only the redirect URL is encoded here. The other values go into the URL as given.
            authConfiguration.redirectUrl?.let { put("redirect_uri", it.urlEncoded()) }
        }
        // An authUrl that already has a query, such as ".../auth?x=1", gets "&" so the existing
        // parameters are kept.
        val separator = if ('?' in authConfiguration.authUrl) "&" else "?"
        return authConfiguration.authUrl + separator + params.entries.joinToString("&") { "${it.key}=${it.value}" }
    }

    /**
     * Throws [AuthorizationRejectionException] when the server refused the login or the answer
     * doesn't belong to this login, and [IllegalStateException] when the token request fails.
     */
    suspend fun fetchFromCode(response: OAuth2Response): OAuth2Token {
        // A server error is reported before the state is checked, so its message is not hidden by
        // a state mismatch.
        response.error?.let { error ->
            throw AuthorizationRejectionException(listOfNotNull(error, response.errorDescription).joinToString(": "))
        }
        // A missing state also fails this check.
        if (response.state != state) throw AuthorizationRejectionException("The login state doesn't match")
        val code = response.code ?: throw AuthorizationRejectionException("The answer carries no code")

        // With map plus, the right side wins, so code, verifier and redirect_uri override
        // tokenParams. A redirect URI from the answer takes precedence over the configured one.
        val parameters = authConfiguration.tokenParams + buildMap {
            put("code", code)
            put(authConfiguration.verifierParamName, codeVerifier)
            (response.redirectUri ?: authConfiguration.redirectUrl)?.let { put("redirect_uri", it) }
        }
        val headers = buildMap {
            authConfiguration.authHeader?.let { put("Authorization", it) }
            authConfiguration.requestId?.let { put("X-Request-Id", it) }
        }
        // The time is taken before the request, so the computed expiry can only be earlier than
        // the real one.
        val startTime = clock.now()
        val session = coroutineContext.session
        val (result, body) = when (authConfiguration.contentType) {
            ContentType.FORM_URL_ENCODED -> session.post(authConfiguration.tokenUrl, parameters, headers, true)
            // Every value is sent as a JSON string.
            ContentType.JSON -> session.post(
                authConfiguration.tokenUrl, JsonObject(parameters.mapValues { JsonPrimitive(it.value) }), headers, true
            )
        }
        val reply = body.toString(Charsets.UTF_8)
        // When the error body parses and names an error, it becomes a rejection. Otherwise an
        // IllegalStateException is thrown.
        if (result !is DownloadResult.Downloaded) {
            Logger.warn("Token request to ${authConfiguration.tokenUrl} failed: $result $reply")
            val serverError = runCatching { jsonx.decodeFromString(OAuth2Response.serializer(), reply) }.getOrNull()
            if (serverError?.error != null) {
                throw AuthorizationRejectionException(listOfNotNull(serverError.error, serverError.errorDescription).joinToString(": "))
            }
            error("Token request failed: $result")
        }
        val token = jsonx.decodeFromString(OAuth2Token.serializer(), reply)
        // A request started at time T with expires_in 3600 gives expiresAt T plus one hour. With
        // no expires_in, expiresAt stays null.
        return token.copy(expiresAt = token.expiresIn?.let { startTime + it })
    }

    private fun String.urlEncoded(): String = URLEncoder.encode(this, Charsets.UTF_8)
}
