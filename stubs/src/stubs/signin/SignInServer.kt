// Stand-in for the account sign-in service (not rebuilt): an OAuth 2 authorization-code server
// with PKCE on loopback, and the account's licence endpoint, which always refuses.
//
// Run: java -cp <class path> stubs.signin.SignInServerKt [port] [token lifetime in seconds]
// then set the app's internal settings `jetbrains_account` to base_url http://127.0.0.1:<port>,
// config_url http://127.0.0.1:<port>/.well-known/openid-configuration.
package stubs.signin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

private class PendingCode(val challenge: String?, val redirectUri: String?)

private val codes = ConcurrentHashMap<String, PendingCode>()
private val refreshTokens = ConcurrentHashMap.newKeySet<String>()
private val accessTokens = ConcurrentHashMap<String, Long>()

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8765
    val lifetime = args.getOrNull(1)?.toLong() ?: 3600L
    val base = "http://127.0.0.1:$port"
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    server.createContext("/.well-known/openid-configuration") {
        it.reply(200, """{"authorization_endpoint":"$base/oauth/login","token_endpoint":"$base/oauth/token"}""")
    }
    server.createContext("/oauth/login") { exchange ->
        val query = exchange.requestURI.rawQuery.params()
        val redirect = query["redirect_uri"] ?: return@createContext exchange.reply(400, """{"error":"invalid_request"}""")
        val code = UUID.randomUUID().toString()
        // The code_challenge_method parameter is not read, so a challenge is always compared as
        // S256. RFC 7636 treats a challenge sent without a method as plain, so a plain challenge
        // fails here.
        codes[code] = PendingCode(query["code_challenge"] ?: query["challenge"], redirect)
        val target = "$redirect?code=$code&state=${URLEncoder.encode(query["state"].orEmpty(), Charsets.UTF_8)}"
        exchange.responseHeaders.add("Location", target)
        exchange.reply(302, "<html><body><a href=\"$target\">Return to the app</a></body></html>", "text/html")
    }
    server.createContext("/oauth/token") { exchange ->
        val form = exchange.requestBody.readBytes().toString(Charsets.UTF_8).params()
        when (form["grant_type"]) {
            "authorization_code" -> {
                val pending = form["code"]?.let { codes.remove(it) }
                    ?: return@createContext exchange.reply(400, """{"error":"invalid_grant","error_description":"The authorization code is unknown or used"}""")
                val verifier = form["code_verifier"] ?: form["verifier"]
                // The redirect_uri saved with the code is never compared with this request. RFC
                // 6749 requires the token endpoint to make that check when the authorization
                // request carried one.
                if (pending.challenge != null && pending.challenge != verifier?.s256()) {
                    return@createContext exchange.reply(400, """{"error":"invalid_grant","error_description":"The code verifier doesn't match"}""")
                }
                exchange.reply(200, tokens(lifetime))
            }
            "refresh_token" -> {
                if (form["refresh_token"]?.let { refreshTokens.remove(it) } != true) {
                    return@createContext exchange.reply(400, """{"error":"invalid_grant","error_description":"The refresh token is unknown"}""")
                }
                exchange.reply(200, tokens(lifetime))
            }
            else -> exchange.reply(400, """{"error":"unsupported_grant_type"}""")
        }
    }
    server.createContext("/api/assets") { exchange ->
        // An unknown or expired access token is rejected as unauthorised; a valid one is refused.
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if ((token?.let { accessTokens[it] } ?: 0L) < System.currentTimeMillis()) return@createContext exchange.reply(401, """{"error":"invalid_token"}""")
        exchange.reply(403, "The licence server refuses every request")
    }
    server.start()
    println("Sign-in stand-in listening on $base")
}

private fun tokens(lifetime: Long): String {
    val refresh = UUID.randomUUID().toString()
    refreshTokens += refresh
    val encoder = Base64.getUrlEncoder().withoutPadding()
    val expiresAt = System.currentTimeMillis() + lifetime * 1000
    val claims = """{"sub":"user-1","account_id":"user-1","name":"Test User","preferred_username":"test","email":"user@example.com",""" +
        """"exp":${expiresAt / 1000},"jti":"${UUID.randomUUID()}"}"""
    val idToken = encoder.encodeToString("""{"alg":"none"}""".toByteArray()) + "." + encoder.encodeToString(claims.toByteArray()) + "."
    val access = UUID.randomUUID().toString()
    // Either token may be sent as the bearer.
    accessTokens[access] = expiresAt
    accessTokens[idToken] = expiresAt
    println("Issued tokens, the access token lives $lifetime s")
    return """{"access_token":"$access","id_token":"$idToken","refresh_token":"$refresh",""" +
        """"token_type":"Bearer","scope":"openid offline_access","expires_in":$lifetime,"refresh_expires_in":86400}"""
}

private fun String.s256(): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(toByteArray()))

private fun String?.params(): Map<String, String> = orEmpty().split('&').filter { '=' in it }.associate {
    val (key, value) = it.split('=', limit = 2)
    URLDecoder.decode(key, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
}

private fun HttpExchange.reply(status: Int, body: String, type: String = "application/json") {
    val bytes = body.toByteArray()
    responseHeaders.add("Content-Type", type)
    sendResponseHeaders(status, bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}
