// Stand-in for the usage statistics service: it serves the statistics assistant (which says where
// to send and where the allow-list is), the allow-list built from the app's own event groups, and
// receives the events that the app sends, appending them to a file.
//
// Run: java -cp <the app's class path> stubs.statistics.StatisticsEndpointKt [port] [received events file]
// then start the app with STATISTICS_ASSISTANT_URL=http://localhost:<port>/assistant.xml (an
// environment variable or a -D system property), and allow usage statistics in its settings.
package stubs.statistics

import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptor
import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors
import com.jetbrains.fus.reporting.model.metadata.GroupRemoteRule
import com.jetbrains.fus.reporting.schema.EventLogGroup
import com.jetbrains.fus.reporting.schema.EventsSchemeBuilder
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/** Named value sets and patterns that the app's fields refer to. */
private val globalRules = GroupRemoteRule(
    enums = mapOf("boolean" to setOf("true", "false"), "product" to knownProducts()),
    regexps = mapOf(
        "integer" to "-?[0-9]+",
        "float" to "-?[0-9]+(\\.[0-9]+)?([eE]-?[0-9]+)?",
        "version" to "[0-9]+(\\.[0-9]+)*(-[A-Za-z0-9.]+)?",
        "hash" to "[0-9a-fA-F]{16,128}",
        "size" to "[0-9]+[kKmMgG]?",
        "heap_size" to "[0-9]+[kKmMgG]?",
        "shortcut" to "[A-Za-z0-9+ ]{0,40}",
    ),
)

/** The names of the products that the app knows (the application types of `WellKnownApplications`). */
private fun knownProducts(): Set<String> = WellKnownApplications::class.java.declaredFields
    .filter { it.type == String::class.java }.map { it.isAccessible = true; it.get(WellKnownApplications) as String }.toSet()

/**
 * The allow-list of [groups]: their event ids, and for each field the rules of its scheme.
 */
fun allowList(groups: Collection<EventLogGroup>): EventGroupRemoteDescriptors {
    val scheme = EventsSchemeBuilder.buildEventsScheme(groups)
    return EventGroupRemoteDescriptors(
        groups = scheme.groups.map { group ->
            val data = HashMap<String, MutableSet<String>>()
            group.schema.flatMap { it.fields }.forEach { data.getOrPut(it.path) { mutableSetOf() } += it.value }
            EventGroupRemoteDescriptor(
                id = group.id,
                rules = GroupRemoteRule(eventId = setOf("{enum:" + group.schema.joinToString("|") { it.event } + "}"), eventData = data),
            )
        },
        rules = globalRules,
    )
}

/**
 * The event groups of the app, from the object named [holder] that has a `groups` list.
 */
@Suppress("UNCHECKED_CAST")
private fun appGroups(holder: String): List<EventLogGroup> {
    val type = Class.forName(holder)
    val instance = type.getField("INSTANCE").get(null)
    return type.getMethod("getGroups").invoke(instance) as List<EventLogGroup>
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8766
    val received = Path.of(args.getOrNull(1) ?: "received-events.log")
    val base = "http://localhost:$port"
    val allowList = Json.encodeToString(EventGroupRemoteDescriptors.serializer(), allowList(appGroups("com.jetbrains.toolbox.fus.Fus")))
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    server.createContext("/assistant.xml") {
        it.reply(200, "<service-list><service url=\"$base/send\" percent-traffic=\"100\" white-list-service=\"$base/metadata/\"/></service-list>")
    }
    server.createContext("/metadata/TB.json") { it.reply(200, allowList) }
    server.createContext("/send") { exchange ->
        if (exchange.requestMethod != "POST") return@createContext exchange.reply(405, "")
        val body = Json.parseToJsonElement(exchange.requestBody.readAllBytes().decodeToString()).jsonObject
        val events = body["records"]?.jsonArray.orEmpty().flatMap { it.jsonObject["events"]?.jsonArray.orEmpty() }
        Files.writeString(
            received, events.joinToString("") { "$it\n" }, StandardOpenOption.CREATE, StandardOpenOption.APPEND
        )
        println("Received ${events.size} events from device ${body["device"]}")
        exchange.reply(200, "{}")
    }
    server.start()
    println("Statistics endpoint on $base; assistant: $base/assistant.xml; received events go to ${received.toAbsolutePath()}")
}

internal fun HttpExchange.reply(code: Int, text: String) {
    val bytes = text.toByteArray()
    sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}
