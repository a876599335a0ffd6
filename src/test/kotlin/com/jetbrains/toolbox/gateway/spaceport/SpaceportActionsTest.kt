/*
 * Tests SpaceportActions against a local HTTP server that init starts with stubs.spaceport.main,
 * passing it a directory of environment JSON files and a port. It also tests withRelayWebSocket
 * against a websocket handler on BuiltInServerImpl. Auth implements PluginAuthManager only for
 * getToken: each token comes from an authorization-code exchange with the local server, except
 * that a token known to be invalid is handed out first when staleFirstToken is set. Koin supplies
 * the DownloadManager. Because each test method runs on a new instance, each gets new files, a new
 * port and a new server.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.core.auth.AccountWithStatus
import com.jetbrains.toolbox.api.core.auth.AuthEvent
import com.jetbrains.toolbox.api.core.auth.OAuthToken
import com.jetbrains.toolbox.api.core.auth.PluginAuthManager
import com.jetbrains.toolbox.gateway.LoggerImpl
import com.jetbrains.toolbox.gateway.spaceport.auth.SpaceportAccount
import com.jetbrains.toolbox.gateway.spaceport.auth.SpaceportLoginConfiguration
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.httpServer.BuiltInServerImpl
import com.jetbrains.toolbox.network.httpServer.websocket.WebSocketHandshakeHandler
import com.jetbrains.toolbox.network.httpServer.websocket.WebsocketClientFactory
import com.jetbrains.toolbox.network.httpServer.websocket.WebsocketOutlet
import com.jetbrains.toolbox.network.httpServer.websocket.WebsocketReceiver
import com.jetbrains.toolbox.network.networkModule
import com.jetbrains.toolbox.testMachineModule
import com.jetbrains.toolbox.testSettingsModule
import java.io.EOFException
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.WebSocketListener
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.koin.dsl.koinApplication

class SpaceportActionsTest {
    private val fs = FileSystem.SYSTEM
    private val dir = Files.createTempDirectory("spaceport").toOkioPath()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Port 0 lets the OS choose a free port. The socket is closed at once so the server can bind
     * it.
     */
    private val port = ServerSocket(0).use { it.localPort }
    /**
     * Both the account and Auth's sign-in requests use this URL.
     */
    private val instanceUrl = "http://127.0.0.1:$port"

    /**
     * The two environment files, e1 Hibernated and e2 Active, are written before the server
     * starts.
     */
    init {
        val environments = (dir / "environments").also { fs.createDirectories(it) }
        fs.write(environments / "e1.json") { writeUtf8(environment("e1", "Hibernated")) }
        fs.write(environments / "e2.json") { writeUtf8(environment("e2", "Active")) }
        stubs.spaceport.main(arrayOf(environments.toString(), port.toString()))
    }

    private val app = koinApplication {
        modules(networkModule, testMachineModule(dir, scope, fs), testSettingsModule(dir, scope, fs))
    }

    /** Signs in at the stand-in as the browser would; the first token handed out can be made stale. */
    private inner class Auth(var staleFirstToken: Boolean) : PluginAuthManager<SpaceportAccount, SpaceportLoginConfiguration> {
        /**
         * Records the forceRefresh argument of each getToken call, in call order.
         */
        val forcedRefreshes = mutableListOf<Boolean>()
        override val events = MutableSharedFlow<AuthEvent>()
        override val accountsWithStatus: List<AccountWithStatus<SpaceportAccount>> = emptyList()
        /**
         * The login and logout members are never called, and any call fails.
         */
        override fun initiateLogin(loginConfiguration: SpaceportLoginConfiguration) = error("not used")
        override suspend fun login(authConfig: SpaceportLoginConfiguration, code: String) = error("not used")
        override fun logout(accountId: String) = error("not used")
        /**
         * With staleFirstToken set, the first call returns a Bearer stale header and clears the
         * flag. Every later call signs in again and returns a token the server issued.
         */
        override suspend fun getToken(accountId: String, forceRefresh: Boolean): OAuthToken {
            forcedRefreshes += forceRefresh
            val token = if (staleFirstToken) "stale".also { staleFirstToken = false } else signIn()
            return object : OAuthToken { override val authorizationHeader = "Bearer $token" }
        }

        /**
         * HttpClient does not follow redirects by default, so the /oauth/auth response keeps its
         * Location header. The code is cut out between code= and the next &, posted to
         * /oauth/token, and the access_token value is then cut out of the JSON body by string
         * search.
         */
        private fun signIn(): String {
            val client = HttpClient.newHttpClient()
            val redirect = client.send(HttpRequest.newBuilder(URI("$instanceUrl/oauth/auth?redirect_uri=http://back&state=s")).build(), HttpResponse.BodyHandlers.discarding())
            val code = redirect.headers().firstValue("Location").get().substringAfter("code=").substringBefore('&')
            val token = client.send(
                HttpRequest.newBuilder(URI("$instanceUrl/oauth/token")).POST(HttpRequest.BodyPublishers.ofString("grant_type=authorization_code&code=$code")).build(),
                HttpResponse.BodyHandlers.ofString(),
            ).body()
            return token.substringAfter("\"access_token\":\"").substringBefore('"')
        }
    }

    private val account = SpaceportAccount("me", "Jo", "Doe", "jo", "Org", null, instanceUrl)

    @AfterTest
    fun stop() {
        app.close()
        scope.cancel()
    }

    @Test
    fun `the environments are listed from the server, started and stopped there`() = runBlocking {
        val actions = SpaceportActions(Auth(staleFirstToken = false), app.koin.get<DownloadManager>(), LoggerImpl())
        val listed = actions.fetchSpaceportDevEnvironments(account).getOrThrow()
        // The listing keeps server order, e1 then e2, each with the state from its file.
        assertEquals(listOf("e1" to "Hibernated", "e2" to "Active"), listed.map { it.id to it.state })
        // The nested configurationSource is parsed down to the devConfiguration name in the file.
        assertEquals("Workspace", listed.first().configurationSource.devConfiguration.name)

        // Each action returns the environment in its new state.
        assertEquals("Active", actions.activateDevEnvironment(account, "e1").getOrThrow().state)
        assertEquals("Hibernated", actions.stopDevEnvironment(account, "e2").getOrThrow().state)
        // Listing again shows the server kept both changes.
        assertEquals(listOf("Active", "Hibernated"), actions.fetchSpaceportDevEnvironments(account).getOrThrow().map { it.state })
        // An unknown id gives a failed Result, not an exception.
        assertTrue(actions.activateDevEnvironment(account, "missing").isFailure)
    }

    @Test
    fun `a refused token is refreshed once and the request repeated`() = runBlocking {
        val auth = Auth(staleFirstToken = true)
        val actions = SpaceportActions(auth, app.koin.get<DownloadManager>(), LoggerImpl())
        // The listing succeeds with both environments even though the first token is refused.
        assertEquals(2, actions.fetchSpaceportDevEnvironments(account).getOrThrow().size)
        // Two token calls, the first without a forced refresh and the retry with one, show exactly
        // one refresh and one repeated request.
        assertEquals(listOf(false, true), auth.forcedRefreshes)
    }

    @Test
    fun `a listing that does not match the model is a failed result, not a throw`() = runBlocking {
        // This file lacks most fields and is written after the server started, so it can only
        // appear in the listing if the directory is read on each request.
        fs.write(dir / "environments" / "e3.json") { writeUtf8("""{"id": "e3"}""") }
        val actions = SpaceportActions(Auth(staleFirstToken = false), app.koin.get<DownloadManager>(), LoggerImpl())
        assertTrue(actions.fetchSpaceportDevEnvironments(account).isFailure)
    }

    @Test
    fun `a relay handler's failure with a long message reaches the caller, and the relay socket is closed`() = runBlocking {
        // Completed by the server-side receiver's disconnected callback.
        val closed = CompletableDeferred<Unit>()
        // A built-in server with one websocket handler at /relay, whose receiver ignores all
        // messages.
        val relay = BuiltInServerImpl.start(listOf(WebSocketHandshakeHandler(object : WebsocketClientFactory {
            override val path = "/relay"
            override fun get(uri: URI, parameters: Map<String, List<String>>, outgoingMessages: WebsocketOutlet) = object : WebsocketReceiver {
                override fun receive(msg: String) = Unit
                override fun connected() = Unit
                override fun disconnected() { closed.complete(Unit) }
            }
        })))
        // The block throws an EOFException with a 210-character message ("thin client read eof "
        // is 21 characters, repeated 10 times), and the same type must come out of
        // withRelayWebSocket.
        assertFailsWith<EOFException> {
            withRelayWebSocket(LoggerImpl(), "attempt", scope, URI("ws://127.0.0.1:${relay.port}/relay"), "token", object : WebSocketListener() {}) {
                throw EOFException("thin client read eof ".repeat(10))
            }
        }
        // disconnected must fire within 10 seconds, which shows the relay socket was closed after
        // the failure.
        withTimeout(10.seconds) { closed.await() }
    }

    /**
     * Builds the JSON for one environment from id and state. All other fields are fixed, including
     * the devConfiguration name Workspace that the first test reads back.
     */
    private fun environment(id: String, state: String) = """
        {"id": "$id", "name": "Env $id", "state": "$state",
         "ideType": {"id": "IDEA", "toolboxId": "IDEA-U", "productCode": "IU", "description": "",
           "defaultWarmupProfile": "", "names": {"backendFullName": "IDE", "backendShortName": "IDE",
           "clientFullName": "Client", "clientShortName": "Client", "usesSeparateClientProduct": false}},
         "ideVersionDetails": {"version": "2024.1", "build": "241.1", "quality": {"name": "Release", "order": 1}},
         "configurationSource": {"devConfiguration": {"id": "t1", "archived": false, "instanceTypeName": "small",
           "name": "Workspace", "project": {"id": "p1", "name": "P", "key": {"key": "P"}}, "projectRoots": null,
           "sshEnabled": false, "repoConnections": null, "hotPool": null, "personalUserParameters": null,
           "ide": {"ideType": {"id": "IDEA", "toolboxId": "IDEA-U", "productCode": "IU", "description": "",
             "defaultWarmupProfile": "", "names": {"backendFullName": "IDE", "backendShortName": "IDE",
             "clientFullName": "Client", "clientShortName": "Client", "usesSeparateClientProduct": false}},
             "version": null}}}}
    """.trimIndent()
}
