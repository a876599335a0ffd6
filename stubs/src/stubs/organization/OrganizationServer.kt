// Stand-in for an organisation's management server (a server that commands other machines: not
// rebuilt). It serves, over HTTPS on loopback with a self-signed certificate that its machine
// config carries, the endpoints the app calls: machine config, sign-in (authorization code with
// PKCE, refresh, the user), supported app version, tool filter, tool options and plugin archives.
//
// Run: java -cp <class path> stubs.organization.OrganizationServerKt [port] [policy.json] [tools.feed]
// Join with the link https://localhost:<port>/api/machine-config. The policy file (optional, read
// on each request):
// {"vmOptions":[{"option":"-Xmx2048m","provisionMode":"ADD_PERMANENTLY"}],
//  "requiredPlugins":["some.plugin.id"], "hiddenTools":["AppType"], "minSupportedVersion":"1.0"}
// A feed file (the plain JSON of a tool feed) is served as the organisation's feed, compressed and
// signed with the server's key; the tool packages it lists are served from its folder.
package stubs.organization

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.StringWriter
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaCertStore
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedDataGenerator
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.openssl.jcajce.JcaPEMWriter
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder
import org.tukaani.xz.LZMA2Options
import org.tukaani.xz.XZOutputStream
import stubs.downloads.serve

private val codes = ConcurrentHashMap<String, String?>()
private val accessTokens = ConcurrentHashMap.newKeySet<String>()
private val refreshTokens = ConcurrentHashMap.newKeySet<String>()

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8443
    // Read on each request, so that an edited policy reaches the app at its next refresh.
    val policyFile = args.getOrNull(1)?.let(::File)
    fun policy(): JsonObject = policyFile?.let { Json.parseToJsonElement(it.readText()).jsonObject } ?: JsonObject(emptyMap())
    val base = "https://localhost:$port"
    val (sslContext, certificate, key) = selfSigned()
    val feedFile = args.getOrNull(2)?.let(::File)
    val pem = StringWriter().also { w -> JcaPEMWriter(w).use { it.writeObject(certificate) } }.toString()

    val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    server.httpsConfigurator = HttpsConfigurator(sslContext)
    server.createContext("/api/machine-config") {
        it.json(200, buildJsonObject {
            put("tbeServerUrl", base)
            put("companyName", "Example Organization")
            put("httpsTrustStorePem", buildJsonArray { add(JsonPrimitive(pem)) })
        })
    }
    server.createContext("/api/login/token") { exchange ->
        val body = Json.parseToJsonElement(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).jsonObject
        val code = body["code"]?.jsonPrimitive?.content
        if (code == null || !codes.containsKey(code)) return@createContext exchange.json(400, error("The authorization code is unknown or used"))
        val challenge = codes.remove(code)
        val verifier = body["verifier"]?.jsonPrimitive?.content
        if (challenge != null && challenge != verifier?.s256()) return@createContext exchange.json(400, error("The code verifier doesn't match"))
        exchange.json(200, tokens())
    }
    server.createContext("/api/login/refresh") { exchange ->
        val body = Json.parseToJsonElement(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).jsonObject
        if (body["refresh_token"]?.jsonPrimitive?.content?.let { refreshTokens.remove(it) } != true) {
            return@createContext exchange.json(400, error("The refresh token is unknown"))
        }
        exchange.json(200, tokens())
    }
    server.createContext("/api/login") { exchange ->
        val query = exchange.requestURI.rawQuery.params()
        val code = UUID.randomUUID().toString()
        // The challenge is taken under either name, and code_challenge_method is not read: the
        // token endpoint always compares the challenge as S256. RFC 7636 treats a challenge sent
        // without a method as plain, so a plain challenge never matches here.
        codes[code] = query["challenge"] ?: query["code_challenge"]
        val redirect = query["redirect_uri"] ?: "jetbrains://toolbox/enterprise/auth"
        val target = "$redirect?code=$code&state=${URLEncoder.encode(query["state"].orEmpty(), Charsets.UTF_8)}"
        exchange.responseHeaders.add("Location", target)
        exchange.reply(302, "<html><body><a href=\"$target\">Return to the app</a></body></html>".toByteArray(), "text/html")
    }
    server.createContext("/api/users/me") { exchange ->
        if (!exchange.authorized()) return@createContext exchange.json(401, error("Sign in first"))
        exchange.json(200, buildJsonObject {
            put("id", "1"); put("email", "user@example.com"); put("username", "Test User"); put("role", "USER")
        })
    }
    server.createContext("/api/toolbox/version") {
        it.json(200, buildJsonObject { put("minSupportedVersion", policy()["minSupportedVersion"]?.jsonPrimitive?.content ?: "1.0") })
    }
    server.createContext("/api/tools/settings") { exchange ->
        if (!exchange.authorized()) return@createContext exchange.json(401, error("Sign in first"))
        val request = Json.parseToJsonElement(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).jsonObject
        val tools = request["tools"]?.jsonArray.orEmpty().map { tool ->
            buildJsonObject {
                put("appType", tool.jsonObject.getValue("appType"))
                put("build", tool.jsonObject.getValue("build"))
                put("vmOptions", buildJsonObject { put("provisionableVmOptions", policy()["vmOptions"] ?: JsonArray(emptyList())) })
                put("enabledPlugins", buildJsonObject {
                    put("autoInstalled", buildJsonArray {
                        policy()["requiredPlugins"]?.jsonArray.orEmpty().forEach { id ->
                            add(buildJsonObject {
                                put("url", "$base/api/plugins/${id.jsonPrimitive.content}/archive")
                                put("pluginData", buildJsonObject { put("value", id); put("forced", true); put("description", "Required") })
                            })
                        }
                    })
                })
            }
        }
        exchange.json(200, buildJsonObject { put("tools", JsonArray(tools)) })
    }
    server.createContext("/api/tools") { exchange ->
        exchange.json(200, buildJsonObject {
            if (feedFile != null) put("feeds", buildJsonArray { add(buildJsonObject { put("url", "$base/api/feed") }) })
            put("disallowedTools", buildJsonArray {
                policy()["hiddenTools"]?.jsonArray.orEmpty().forEach { add(buildJsonObject { put("appType", it) }) }
            })
        })
    }
    server.createContext("/api/feed") { exchange ->
        val packed = ByteArrayOutputStream().also { bytes -> XZOutputStream(bytes, LZMA2Options()).use { it.write(feedFile!!.readBytes()) } }.toByteArray()
        val signer = JcaSignerInfoGeneratorBuilder(JcaDigestCalculatorProviderBuilder().build()).build(JcaContentSignerBuilder("SHA256withRSA").build(key), certificate)
        val signed = CMSSignedDataGenerator().apply { addSignerInfoGenerator(signer); addCertificates(JcaCertStore(listOf(certificate))) }
        exchange.reply(200, signed.generate(CMSProcessableByteArray(packed), true).encoded, "application/octet-stream")
    }
    // The feeds and tool packages that the app rewrites to api/toolbox/{feeds,downloads}/<host>/<path>
    // come from the feed file's folder, as <folder>/<path>.
    server.createContext("/api/toolbox/") { exchange ->
        if ("/downloads/" in exchange.requestURI.path && !exchange.authorized()) return@createContext exchange.json(401, error("Sign in first"))
        val folder = (feedFile?.absoluteFile?.parentFile ?: File(".")).toPath()
        exchange.use { serve(folder, it, it.requestURI.path.split('/', limit = 6).getOrNull(5).orEmpty()) }
    }
    server.createContext("/api/plugins/") { exchange ->
        val id = exchange.requestURI.path.removePrefix("/api/plugins/").substringBefore('/')
        exchange.reply(200, pluginArchive(id), "application/zip")
    }
    server.start()
    println("Organization stand-in listening on $base")
}

private fun tokens(): JsonObject {
    val access = UUID.randomUUID().toString().also { accessTokens += it }
    val refresh = UUID.randomUUID().toString().also { refreshTokens += it }
    return buildJsonObject {
        put("access_token", access); put("refresh_token", refresh); put("token_type", "Bearer")
        // OAuth 2 gives expires_in as the access token's lifetime, but here both lifetimes are
        // only advertised. No token is ever dropped from the sets, so an access token stays
        // accepted for as long as the process runs. A refresh token stays usable until it is
        // spent.
        put("expires_in", 3600); put("refresh_expires_in", 86400)
    }
}

private fun error(description: String) = buildJsonObject { put("error", "invalid_grant"); put("error_description", description) }

private fun HttpExchange.authorized(): Boolean =
    requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { it in accessTokens } == true

/** A minimal plugin archive: one folder named after the plugin with its descriptor. */
private fun pluginArchive(id: String): ByteArray = ByteArrayOutputStream().also { bytes ->
    ZipOutputStream(bytes).use { zip ->
        zip.putNextEntry(ZipEntry("$id/lib/$id.jar"))
        ZipOutputStream(zip).apply {
            putNextEntry(ZipEntry("META-INF/plugin.xml"))
            write("<idea-plugin><id>$id</id><name>$id</name><version>1.0</version></idea-plugin>".toByteArray())
            finish()
        }
        zip.closeEntry()
    }
}.toByteArray()

private fun selfSigned(): Triple<SSLContext, X509Certificate, PrivateKey> {
    val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    val name = X500Name("CN=localhost")
    val now = System.currentTimeMillis()
    val builder = JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), Date(now - 60_000), Date(now + 365L * 24 * 3600 * 1000), name, keyPair.public)
        .addExtension(Extension.subjectAlternativeName, false, GeneralNames(arrayOf(GeneralName(GeneralName.dNSName, "localhost"), GeneralName(GeneralName.iPAddress, "127.0.0.1"))))
    val certificate = JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withRSA").build(keyPair.private)))
    val keyStore = KeyStore.getInstance("PKCS12").apply {
        load(null, null)
        setKeyEntry("server", keyPair.private, CharArray(0), arrayOf(certificate))
    }
    val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, CharArray(0)) }.keyManagers
    return Triple(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }, certificate, keyPair.private)
}

private fun String.s256(): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(toByteArray()))

private fun String?.params(): Map<String, String> = orEmpty().split('&').filter { '=' in it }.associate {
    val (key, value) = it.split('=', limit = 2)
    URLDecoder.decode(key, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
}

private fun HttpExchange.json(status: Int, body: JsonObject) = reply(status, body.toString().toByteArray(), "application/json")

private fun HttpExchange.reply(status: Int, bytes: ByteArray, type: String) {
    responseHeaders.add("Content-Type", type)
    sendResponseHeaders(status, bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}
