// Stand-in for the plugin marketplace that the app's remote-dev plugin manager searches and downloads
// from, and that course links download IDE plugins from. It serves the plugin archives (.zip) of one
// folder, each described by the extension.json it holds (id, version, apiVersion,
// meta.readableName, meta.description, icon as a data URL):
// - POST /api/search/graphql with the app's `plugins(search: ...)` query: the newest archive of each
//   plugin whose API version lies in the query's compatibility range, paged by max/offset;
// - the same with `updates(search: ...)`: the archives of the plugins named by the xmlId filter, in
//   the range, the newest one a plugin when collapseField is given;
// - GET /api/icon?pluginId=<id>: the plugin's icon; GET /plugin/download?pluginId=&updateId=: the archive.
// - GET /pluginManager?action=download&id=<id>: an IDE plugin (as a course link asks for it), the
//   folder's <id>.zip, whatever build and channel the query names.
// A plugin's compatibility is its API version packed as the app packs build numbers
// (major << 33 | minor << 20 | patch), as both bounds.
//
// It also signs an archive with a test key and certificate (PEM), with marketplace-zip-signer:
//   ... stubs.marketplace.MarketplaceServerKt sign <in.zip> <out.zip> <key.pem> <cert.pem>
//
// Run: java -cp <the app's class path> stubs.marketplace.MarketplaceServerKt <folder> [port]
package stubs.marketplace

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Base64
import java.util.zip.ZipFile
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.jetbrains.zip.signer.metadata.SignatureAlgorithm
import org.jetbrains.zip.signer.signer.SignerInfoLoader
import org.jetbrains.zip.signer.signing.DefaultSignatureProvider
import org.jetbrains.zip.signer.signing.ZipSigner

private class Archive(val file: Path, val xmlId: String, val version: String, val apiVersion: Long, val name: String, val description: String, val icon: String?) {
    val updateId: String get() = file.fileName.toString().removeSuffix(".zip")
}

fun main(args: Array<String>) {
    if (args.firstOrNull() == "sign") return sign(args.drop(1))
    val folder = Paths.get(args.getOrNull(0) ?: error("usage: MarketplaceServerKt <folder> [port] | sign <in.zip> <out.zip> <key.pem> <cert.pem>")).toAbsolutePath()
    val port = args.getOrNull(1)?.toInt() ?: 8995
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    server.createContext("/") { exchange ->
        try {
            serve(folder, exchange)
        } catch (e: Exception) {
            e.printStackTrace()
            reply(exchange, 500, e.toString().toByteArray(), "text/plain")
        } finally {
            exchange.close()
        }
    }
    server.start()
    println("Plugins of $folder on http://127.0.0.1:${server.address.port}/")
}

private fun sign(args: List<String>) {
    require(args.size == 4) { "usage: sign <in.zip> <out.zip> <key.pem> <cert.pem>" }
    val signer = SignerInfoLoader.loadSignerInfoFromFiles(File(args[2]), File(args[3]))
    val algorithm = if (signer.privateKey.algorithm == "EC") SignatureAlgorithm.ECDSA_WITH_SHA384 else SignatureAlgorithm.RSA_PKCS1_V1_5_WITH_SHA256
    ZipSigner.sign(File(args[0]), File(args[1]), signer.certificates, DefaultSignatureProvider(algorithm, signer.privateKey))
    println("Signed ${args[1]} as ${signer.certificates.first().subjectX500Principal}")
}

private fun archives(folder: Path): List<Archive> =
    Files.list(folder).use { files -> files.filter { it.toString().endsWith(".zip") }.sorted().toList() }.mapNotNull { file ->
        ZipFile(file.toFile()).use { zip ->
            val entry = zip.entries().asSequence().firstOrNull { it.name.substringAfterLast('/') == "extension.json" } ?: return@mapNotNull null
            val json = Json.parseToJsonElement(zip.getInputStream(entry).readBytes().decodeToString()).jsonObject
            val meta = json["meta"]?.jsonObject
            Archive(
                file, json.string("id")!!, json.string("version")!!, packVersion(json.string("apiVersion")!!),
                meta?.string("readableName") ?: json.string("id")!!, meta?.string("description").orEmpty(), json.string("icon"),
            )
        }
    }

private fun JsonObject.string(key: String) = (get(key) as? JsonPrimitive)?.content

/** The app's packing of a three-part build number into one comparable number. */
private fun packVersion(version: String): Long {
    val (major, minor, patch) = version.split('.').map { if (it == "SNAPSHOT") 999999L else it.toLong() }
    return (major shl 33) + (minor shl 20) + patch
}

private val versionOrder = Comparator<Archive> { a, b ->
    val x = a.version.split('.', '-').map { it.toIntOrNull() ?: 0 }
    val y = b.version.split('.', '-').map { it.toIntOrNull() ?: 0 }
    (0 until maxOf(x.size, y.size)).map { (x.getOrNull(it) ?: 0).compareTo(y.getOrNull(it) ?: 0) }.firstOrNull { it != 0 } ?: 0
}

private fun serve(folder: Path, exchange: HttpExchange) {
    val path = exchange.requestURI.path
    val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
    when {
        exchange.requestMethod == "POST" && path == "/api/search/graphql" -> {
            val body = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
            val data = search(archives(folder), body["query"]!!.jsonPrimitive.content)
            reply(exchange, 200, buildJsonObject { put("data", data) }.toString().toByteArray(), "application/json")
        }
        path == "/api/icon" -> {
            val icon = archives(folder).sortedWith(versionOrder).lastOrNull { it.xmlId == query["pluginId"] }?.icon
                ?: return reply(exchange, 404, ByteArray(0), "text/plain")
            // A data URL: data:<type>[;base64],<data>
            val type = icon.removePrefix("data:").substringBefore(',').substringBefore(';')
            val content = icon.substringAfter(',')
            reply(exchange, 200, if (";base64," in icon) Base64.getDecoder().decode(content) else URLDecoder.decode(content, Charsets.UTF_8).toByteArray(), type)
        }
        path == "/plugin/download" -> {
            val archive = archives(folder).firstOrNull { it.xmlId == query["pluginId"] && it.updateId == query["updateId"] }
                ?: return reply(exchange, 404, ByteArray(0), "text/plain")
            reply(exchange, 200, Files.readAllBytes(archive.file), "application/zip")
        }
        path == "/pluginManager" && query["action"] == "download" -> {
            val archive = folder.resolve("${query["id"]}.zip").takeIf { Files.isRegularFile(it) }
                ?: return reply(exchange, 404, ByteArray(0), "text/plain")
            reply(exchange, 200, Files.readAllBytes(archive), "application/zip")
        }
        else -> reply(exchange, 404, ByteArray(0), "text/plain")
    }
}

/** Answers the app's two GraphQL queries from the arguments they carry. */
private fun search(all: List<Archive>, query: String): JsonObject {
    fun number(name: String) = Regex("\\b$name\\s*:\\s*(\\d+)").find(query)?.groupValues?.get(1)?.toLong()
    val gte = number("gte") ?: 0L
    val lte = number("lte") ?: Long.MAX_VALUE
    val max = number("max")?.toInt() ?: 20
    val offset = number("offset")?.toInt() ?: 0
    val inRange = all.filter { it.apiVersion in gte..lte }
    fun range(a: Archive) = buildJsonObject { put("gte", a.apiVersion); put("lte", a.apiVersion) }
    return if (Regex("^\\s*query\\s*\\{\\s*updates\\s*\\(").containsMatchIn(query)) {
        val ids = Regex("field\\s*:\\s*\"xmlId\"\\s*,\\s*value\\s*:\\s*\\[([^]]*)]").find(query)?.groupValues?.get(1)
            ?.let { list -> Regex("\"([^\"]*)\"").findAll(list).map { it.groupValues[1] }.toSet() }
        val matching = inRange.filter { ids == null || it.xmlId in ids }.sortedWith(versionOrder.reversed())
        val updates = (if ("collapseField" in query) matching.distinctBy { it.xmlId } else matching).take(max)
        buildJsonObject {
            put("updates", buildJsonObject {
                put("total", updates.size)
                put("updates", JsonArray(updates.map { a ->
                    buildJsonObject {
                        put("id", a.updateId); put("xmlId", a.xmlId); put("pluginId", a.xmlId); put("version", a.version)
                        put("compatibility", range(a)); put("family", "toolbox"); put("channel", "")
                        put("cdate", Files.getLastModifiedTime(a.file).toMillis()); put("size", Files.size(a.file))
                    }
                }))
            })
        }
    } else {
        val newest = inRange.sortedWith(versionOrder.reversed()).distinctBy { it.xmlId }.sortedBy { it.name }
        buildJsonObject {
            put("plugins", buildJsonObject {
                put("total", newest.size)
                put("plugins", JsonArray(newest.drop(offset).take(max).map { a ->
                    buildJsonObject {
                        put("id", a.xmlId); put("xmlId", a.xmlId); put("name", a.name); put("description", a.description)
                        put("family", "toolbox"); put("icon", if (a.icon != null) "/api/icon?pluginId=${a.xmlId}" else null)
                        put("compatibility", buildJsonObject { put("ranges", buildJsonArray { add(range(a)) }) })
                        put("lastUpdateDate", Files.getLastModifiedTime(a.file).toMillis())
                    }
                }))
            })
        }
    }
}

private fun reply(exchange: HttpExchange, status: Int, body: ByteArray, type: String) {
    exchange.responseHeaders.add("Content-Type", type)
    // A HEAD request (the app's downloader asks one before the archive) gets the headers alone.
    val withBody = body.isNotEmpty() && exchange.requestMethod != "HEAD"
    exchange.sendResponseHeaders(status, if (withBody) body.size.toLong() else -1)
    if (withBody) exchange.responseBody.write(body)
}
