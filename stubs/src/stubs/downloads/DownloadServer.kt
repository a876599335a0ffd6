// Stand-in for the tool download hosts: serves the files of one folder over HTTP on loopback, with
// HEAD, byte ranges (Range / 206) and ETags (If-None-Match / 304), as the app's downloader uses
// them. A feed file that lists http://127.0.0.1:<port>/<file> as a package URL makes the app
// download from here.
//
// Run: java -cp <the app's class path> stubs.downloads.DownloadServerKt <folder> [port]
package stubs.downloads

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

fun main(args: Array<String>) {
    val root = Paths.get(args.getOrNull(0) ?: error("usage: DownloadServerKt <folder> [port]")).toAbsolutePath().normalize()
    val port = args.getOrNull(1)?.toInt() ?: 8990
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    server.createContext("/") { exchange ->
        try {
            serve(root, exchange)
        } finally {
            exchange.close()
        }
    }
    server.start()
    println("Serving $root on http://127.0.0.1:${server.address.port}/")
}

internal fun serve(root: Path, exchange: HttpExchange, path: String = exchange.requestURI.path) {
    val method = exchange.requestMethod
    val file = root.resolve(path.removePrefix("/")).normalize()
    if (method != "GET" && method != "HEAD") return exchange.sendResponseHeaders(405, -1)
    if (!file.startsWith(root) || !Files.isRegularFile(file)) return exchange.sendResponseHeaders(404, -1)

    val size = Files.size(file)
    val eTag = "\"${size.toString(16)}-${Files.getLastModifiedTime(file).toMillis().toString(16)}\""
    val headers = exchange.responseHeaders
    headers.add("ETag", eTag)
    headers.add("Accept-Ranges", "bytes")
    headers.add("Content-Type", "application/octet-stream")
    if (exchange.requestHeaders.getFirst("If-None-Match")?.split(",")?.any { it.trim() == eTag } == true) {
        return exchange.sendResponseHeaders(304, -1)
    }

    // Only a single "bytes=start-[end]" range is honoured; anything else gets the whole file.
    val range = exchange.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it.trim()) }
    var start = 0L
    var end = size - 1
    var status = 200
    if (range != null) {
        start = range.groupValues[1].toLong()
        end = range.groupValues[2].takeIf { it.isNotEmpty() }?.toLong()?.coerceAtMost(size - 1) ?: (size - 1)
        if (start >= size || start > end) {
            headers.add("Content-Range", "bytes */$size")
            return exchange.sendResponseHeaders(416, -1)
        }
        headers.add("Content-Range", "bytes $start-$end/$size")
        status = 206
    }
    val length = end - start + 1
    if (method == "HEAD") {
        headers.add("Content-Length", length.toString())
        return exchange.sendResponseHeaders(status, -1)
    }
    exchange.sendResponseHeaders(status, length)
    Files.newInputStream(file).use { input ->
        input.skipNBytes(start)
        val buffer = ByteArray(64 * 1024)
        var left = length
        while (left > 0) {
            val read = input.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
            if (read < 0) break
            exchange.responseBody.write(buffer, 0, read)
            left -= read
        }
    }
}
