/*
 * The test sign-in runs in two requests. The first sends the user's basic credentials to the
 * authorization URL with a fresh verifier/challenge pair, state and scopes, and reads the code
 * from the unfollowed redirect. The second posts that code, the verifier and the same redirect URI
 * to the token URL. The context from newContext must be shared by both requests, because the
 * verifier sent at exchange has to match the challenge sent first.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.accounts.JetBrainsAccountSecureToken
import com.jetbrains.toolbox.accounts.jba.JetBrainsAccountConfig
import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.common.jsonx
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import kotlinx.datetime.Clock
import okhttp3.Credentials
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * One sign-in for tests, without a browser: asks the account service's authorization URL with the
 * test user's credentials, takes the code from its redirect and trades it for tokens (PKCE).
 */
internal data class AuthRequest(val userName: String, val password: String)

internal class TestAuthenticationService : KoinComponent {
    private val config by inject<JetBrainsAccountConfig>()
    /**
     * Redirects are not followed, so the authorization response's own Location header can be read.
     */
    private val client = OkHttpClient.Builder().followRedirects(false).build()

    fun fetchToken(request: AuthRequest): JetBrainsAccountSecureToken {
        val context = newContext()
        val urls = config.urls.value
        // The token request repeats this exact redirect URI.
        val redirectUri = "jetbrains://toolbox/jba/auth"
        val authUrl = urls.authUrl.toHttpUrl().newBuilder()
            .addQueryParameter("client_id", context.clientId)
            .addQueryParameter("response_type", "code")
            .addQueryParameter("scope", context.scope.joinToString(" "))
            .addQueryParameter("state", context.state)
            .addQueryParameter("code_challenge", context.codeChallenge)
            .addQueryParameter("code_challenge_method", "S256")
            .addQueryParameter("redirect_uri", redirectUri)
            .build()
        val location = client.newCall(
            Request.Builder().url(authUrl).header("Authorization", Credentials.basic(request.userName, request.password)).build()
        ).execute().use { it.header("Location") } ?: error("The authorization server didn't redirect")
        // The query is split on & and =, and values stay URL-encoded. For example,
        // state=a%20b&code=x gives a state of a%20b.
        val query = location.substringAfter('?', "").split('&').associate { it.substringBefore('=') to it.substringAfter('=', "") }
        // Because query values are not decoded, the expected state is URL-encoded the same way
        // before comparing.
        check(query["state"] == URLEncoder.encode(context.state, Charsets.UTF_8)) { "The login state doesn't match" }
        val code = query["code"] ?: error("The redirect carries no code: $location")

        // Taken before the token request, so the computed expiry errs early by the length of that
        // request.
        val startTime = Clock.System.now()
        val form = FormBody.Builder()
            .add("grant_type", "authorization_code")
            .add("client_id", context.clientId)
            .add("code", code)
            .add("code_verifier", context.codeVerifier)
            .add("redirect_uri", redirectUri)
            .build()
        val body = client.newCall(Request.Builder().url(urls.tokenUrl).post(form).build()).execute().use {
            check(it.isSuccessful) { "Token request failed: ${it.code} ${it.body?.string()}" }
            it.body?.string().orEmpty()
        }
        val token = jsonx.decodeFromString(OAuth2Token.serializer(), body)
        // When expiresIn is present it is added to startTime; without it, expiresAt is null.
        return JetBrainsAccountSecureToken(token.copy(expiresAt = token.expiresIn?.let { startTime + it }))
    }

    private fun newContext(): AuthContext {
        // 64 random bytes encode as 86 unpadded URL-safe base64 characters, and that string is the
        // verifier sent at exchange.
        val verifier = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(64).also { SecureRandom().nextBytes(it) })
        // The challenge is the unpadded base64url SHA-256 of the verifier's characters, as method
        // S256 requires.
        val challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        return AuthContext(verifier, challenge, UUID.randomUUID().toString(), config.oAuthClientId, listOf("offline_access", "openid", "r_assets", "r_ide_auth"))
    }
}
