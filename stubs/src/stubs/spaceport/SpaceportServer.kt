// Stand-in for the remote-environments server that the `spaceport` provider calls (the real one
// commands other machines; this one only keeps their states). It serves, under /api/http, the
// environments list (GET rd/dev-env/personal, as {"data":[...]}), their templates (GET rd/dev-conf/available), start (POST rd/dev-env/<id>/activate),
// restart (POST .../restart) and stop (POST .../hibernate), each answering the environment as it now
// stands, plus the signed-in profile, the organisation and the enabled feature flags (none). Sign-in
// (not rebuilt): /oauth/auth redirects back with a code and the state, /oauth/token trades the code
// (PKCE S256) or a refresh token for a bearer token; every API call needs a token it issued, else 401.
// GET /healthcheck answers 200 with no token: the app's check that an address is such a server.
//
// Environments are the files `<id>.json` of a folder, in the provider's DevEnv form (id, name,
// state, ideType, ideVersionDetails, configurationSource, access ...); a start or stop writes the new
// state, and the actions it allows, back to the file.
//
// Run: java -cp <the app's class path> stubs.spaceport.SpaceportServerKt <folder> [port]
// and sign in to the provider with the host http://127.0.0.1:<port>.
package stubs.spaceport

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

private val codes = ConcurrentHashMap<String, String>()
private val accessTokens = ConcurrentHashMap.newKeySet<String>()
private val refreshTokens = ConcurrentHashMap.newKeySet<String>()

fun main(args: Array<String>) {
    val folder = Paths.get(args.getOrNull(0) ?: error("usage: SpaceportServerKt <folder> [port]")).toAbsolutePath()
    val port = args.getOrNull(1)?.toInt() ?: 8994
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    server.createContext("/api/http/") { exchange ->
        try {
            synchronized(folder) { serve(folder, exchange) }
        } catch (e: Exception) {
            e.printStackTrace()
            respond(exchange, 500, JsonPrimitive(e.toString()))
        } finally {
            exchange.close()
        }
    }
    server.createContext("/healthcheck") { exchange -> respond(exchange, 200, JsonPrimitive("OK")).also { exchange.close() } }
    server.createContext("/oauth/auth") { exchange ->
        val query = params(exchange.requestURI.rawQuery)
        val redirect = query["redirect_uri"] ?: return@createContext respond(exchange, 400, JsonPrimitive("redirect_uri missing")).also { exchange.close() }
        val code = UUID.randomUUID().toString()
        codes[code] = query["code_challenge"].orEmpty()
        val separator = if ('?' in redirect) '&' else '?'
        exchange.responseHeaders.add("Location", "$redirect${separator}code=$code&state=${URLEncoder.encode(query["state"].orEmpty(), Charsets.UTF_8)}")
        exchange.sendResponseHeaders(302, -1)
        exchange.close()
    }
    server.createContext("/oauth/token") { exchange ->
        val form = params(exchange.requestBody.readBytes().decodeToString())
        val granted = when (form["grant_type"]) {
            "authorization_code" -> form["code"]?.let { codes.remove(it) }?.let { challenge ->
                challenge.isEmpty() || challenge == Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(MessageDigest.getInstance("SHA-256").digest(form["code_verifier"].orEmpty().toByteArray()))
            } == true
            "refresh_token" -> form["refresh_token"]?.let { refreshTokens.remove(it) } == true
            else -> false
        }
        if (!granted) respond(exchange, 400, buildJsonObject { put("error", "invalid_grant") })
        else respond(exchange, 200, buildJsonObject {
            put("access_token", UUID.randomUUID().toString().also { accessTokens += it })
            put("refresh_token", UUID.randomUUID().toString().also { refreshTokens += it })
            put("token_type", "Bearer")
            put("expires_in", 3600)
        })
        exchange.close()
    }
    server.start()
    println("Environments of $folder on http://127.0.0.1:${server.address.port}/")
}

private fun serve(folder: Path, exchange: HttpExchange) {
    val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
    if (token == null || token !in accessTokens) return respond(exchange, 401, JsonPrimitive("Unauthorized"))
    val path = exchange.requestURI.path.removePrefix("/api/http/").trimEnd('/')
    val method = exchange.requestMethod
    val action = Regex("rd/dev-env/([^/]+)/(activate|restart|hibernate)").matchEntire(path)
    when {
        method == "GET" && path == "rd/dev-env/personal" ->
            respond(exchange, 200, buildJsonObject { put("data", JsonArray(environments(folder).map { it.second })) })
        // the templates new environments start from: those that the environments were made of
        method == "GET" && path == "rd/dev-conf/available" -> respond(exchange, 200, buildJsonObject {
            put("data", JsonArray(environments(folder).mapNotNull { it.second["configurationSource"]?.jsonObject?.get("devConfiguration") }.distinct()))
        })
        method == "POST" && action != null -> {
            val (id, verb) = action.destructured
            val file = environments(folder).firstOrNull { it.second["id"] == JsonPrimitive(id) }?.first
                ?: return respond(exchange, 404, JsonPrimitive("No environment $id"))
            // A started environment may be stopped or restarted; a stopped one may be started again.
            val (state, actions) = if (verb == "hibernate") "Hibernated" to listOf("REACTIVATE") else "Active" to listOf("STOP", "RESTART")
            val env = JsonObject(read(file) + mapOf(
                "state" to JsonPrimitive(state),
                "access" to buildJsonObject { put("availableActions", JsonArray(actions.map(::JsonPrimitive))) },
                "updated" to Instant.now().let { buildJsonObject { put("iso", it.toString()); put("timestamp", it.toEpochMilli()) } },
            ))
            Files.writeString(file, env.toString())
            respond(exchange, 200, env)
        }
        method == "GET" && path == "team-directory/profiles/me" -> respond(exchange, 200, buildJsonObject {
            val user = System.getProperty("user.name")
            put("username", user)
            put("name", buildJsonObject { put("firstName", user); put("lastName", "") })
        })
        method == "GET" && path == "organization" -> respond(exchange, 200, buildJsonObject {
            put("name", folder.fileName.toString())
            put("logoId", JsonNull)
        })
        method == "GET" && path == "feature-flags/enabled" -> respond(exchange, 200, JsonArray(emptyList()))
        else -> respond(exchange, 404, JsonPrimitive("No endpoint $method /api/http/$path"))
    }
}

private fun read(file: Path): JsonObject = Json.parseToJsonElement(Files.readString(file)).jsonObject

private fun environments(folder: Path): List<Pair<Path, JsonObject>> =
    Files.list(folder).use { files -> files.filter { it.toString().endsWith(".json") }.sorted().toList() }
        .map { it to read(it) }

private fun respond(exchange: HttpExchange, status: Int, body: JsonElement) {
    val bytes = body.toString().toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.write(bytes)
}

private fun params(text: String?): Map<String, String> = text.orEmpty().split('&').filter { '=' in it }.associate {
    URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
}
