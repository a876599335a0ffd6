// Stand-in for the crash report service that the app's exception submitter posts to (not rebuilt):
// it takes each report (a gzip-compressed form: the app's and the machine's details, error.message
// and error.stacktrace), stores it in its folder as <number>.txt, one field a line, and answers with
// the report's number.
//
// Run: java -cp <the app's class path> stubs.crashreports.CrashReportServerKt <folder> [port]
// then start the app with EXCEPTION_SUBMIT_URL=http://127.0.0.1:<port>/ (an environment variable or
// a -D system property).
package stubs.crashreports

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.GZIPInputStream
import stubs.statistics.reply

fun main(args: Array<String>) {
    val folder = Files.createDirectories(Path.of(args.getOrNull(0) ?: error("usage: CrashReportServerKt <folder> [port]")))
    val port = args.getOrNull(1)?.toInt() ?: 8996
    var reports = Files.list(folder).use { it.count() }.toInt()
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    server.createContext("/") { exchange ->
        if (exchange.requestMethod != "POST") return@createContext exchange.reply(405, "")
        val sent = exchange.requestBody.readAllBytes()
        val form = if (exchange.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(sent.inputStream()).readAllBytes() else sent
        val fields = form.decodeToString().split('&').filter { it.isNotEmpty() }.map { field ->
            URLDecoder.decode(field.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(field.substringAfter('=', ""), Charsets.UTF_8)
        }
        val number = ++reports
        Files.writeString(folder.resolve("$number.txt"), fields.joinToString("") { (name, value) -> "$name: $value\n" })
        println("Report $number: ${fields.toMap()["error.message"].orEmpty()}")
        exchange.reply(200, "$number")
    }
    server.start()
    println("Crash reports on http://127.0.0.1:${server.address.port}/ go to $folder")
}
