/*
 * Starts the embedded web server and the test-access module in a global Koin context, with an
 * AvailableToolProvider that holds one tool. It then posts JSON commands to loopback and decodes
 * the answers with jsonx. The init block sets system properties that enable the endpoint and fix
 * its port before startKoin. stop stops Koin and clears both properties.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tbe.test.access.api.Ide
import com.jetbrains.toolbox.tbe.test.access.api.IdeId
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import com.jetbrains.toolbox.webserver.webserverModule
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.datetime.Clock
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

class TbeTestAccessTest {
    /**
     * Port 0 lets the OS pick an unused port; the socket is closed at once so the web server can
     * bind it.
     */
    private val port = ServerSocket(0).use { it.localPort }

    init {
        System.setProperty("ENABLE_TBE_TEST_ACCESS", "true")
        System.setProperty("EMBEDDED_WEBSERVER_PORT", port.toString())
        // One tool, IDEA-U with the name "IDE", with no versions.
        val tools = mapOf(ApplicationType("IDEA-U") to ToolWithVersions(AvailableTool(ApplicationType("IDEA-U"), "IDE"), emptyList(), emptySet()))
        startKoin {
            modules(webserverModule, tbeTestAccessModule, module {
                single<AvailableToolProvider> {
                    object : AvailableToolProvider {
                        /**
                         * The state never changes, and awaitRemoteFeedUpdate returns at once.
                         */
                        override val state = MutableStateFlow(AvailableTools(tools, fromTbe = false, Clock.System.now()))
                        override suspend fun awaitRemoteFeedUpdate() {}
                    }
                }
            })
        }
    }

    @AfterTest
    fun stop() {
        stopKoin()
        System.clearProperty("ENABLE_TBE_TEST_ACCESS")
        System.clearProperty("EMBEDDED_WEBSERVER_PORT")
    }

    /**
     * Sends a POST with a new client and returns the status code with the body text.
     */
    private fun post(path: String, body: String): Pair<Int, String> =
        HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI("http://127.0.0.1:$port$path")).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
            HttpResponse.BodyHandlers.ofString(),
        ).let { it.statusCode() to it.body() }

    private fun result(text: String) = jsonx.decodeFromString(TbeAccessCommandResult.serializer(), text)

    @Test
    fun `commands are answered over the built-in web server on loopback`() {
        val (okStatus, ok) = post("/tbe-test-access", """{"type":"Healthcheck"}""")
        assertEquals(200, okStatus)
        assertEquals(TbeAccessCommandResult.Ok, result(ok))
        // ListIdes turns the one tool into an Ide with its id from the application type, its name,
        // and null as the third field.
        assertEquals(
            TbeAccessCommandResult.AvailableIdes(listOf(Ide(IdeId("IDEA-U"), "IDE", null))),
            result(post("/tbe-test-access", """{"type":"ListIdes"}""").second),
        )
        // An unknown command type gives status 400 with a body that still decodes, as Failed.
        val (status, malformed) = post("/tbe-test-access", """{"type":"NoSuchCommand"}""")
        assertEquals(400, status)
        assertIs<TbeAccessCommandResult.Failed>(result(malformed))
        // Any other path gives 404.
        assertEquals(404, post("/elsewhere", "{}").first)
    }
}
