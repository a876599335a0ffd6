/*
 * Tests the link between the app and its agent end to end, over loopback TCP sockets.
 * rpcSideContainer builds one side's Koin container from the utilities module, an rpc module and
 * common bindings. connect loads the server module into a ToolsApp, serves one accepted socket and
 * connects a client built from the client module. It returns the client, the serving Job and the
 * client's socket. The tests then call the agent's services through withService: listing tools
 * from a feed file, dropping a silent client at the keepalive timeout, handing accounts and
 * renewed tokens from the app to the agent against a local HTTPS server, archiving logs, and
 * reading a blob only in part.
 */
package com.jetbrains.toolbox.rpc

import com.jetbrains.toolbox.accounts.AuthToken
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.gateway.config.JBAccountConfigurationProvider
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManagerImpl
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigStorage
import java.security.MessageDigest
import java.util.Base64
import com.jetbrains.tbe.config.machine.TbeMachineConfigFactory
import com.jetbrains.toolbox.accounts.LoginRequiredException
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion
import com.jetbrains.toolbox.gateway.config.EnterpriseAccountConfigurationProvider
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlinx.coroutines.launch
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import java.net.URI
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.ExitTriggerImpl
import com.jetbrains.toolbox.agentNetworkApi.internal.ClientDisconnectReason
import com.jetbrains.toolbox.agentNetworkApi.internal.ControlService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolManipulationService
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.FileUtilsImpl
import com.jetbrains.toolbox.UIGlobalStateManager
import com.jetbrains.toolbox.agentNetworkApi.logs.LogsCollectorService
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.MultipartBlobDto
import com.jetbrains.toolbox.gateway.utils.DtoMappers.withMimeAndInputStream
import kotlinx.coroutines.flow.flowOf
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import com.jetbrains.toolbox.gateway.DefaultDevEnvironmentActionProvider
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.gateway.deploy.RemoteDevLogArchiveCollectorImpl
import com.jetbrains.toolbox.gateway.impl.RemoteEnvironmentDescriptorManager
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.logsDirectory
import com.jetbrains.toolbox.tools.absent
import java.util.zip.ZipFile
import kotlinx.coroutines.CompletableDeferred
import okio.FileSystem
import com.jetbrains.toolbox.feed.RemoteApplications
import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.settings.updateInternalSettings
import com.jetbrains.toolbox.tools.ToolsApp
import java.nio.file.Files
import kotlin.test.assertContains
import kotlinx.coroutines.flow.first
import okio.Path.Companion.toOkioPath
import com.jetbrains.toolbox.agentNetworkApiUtils.agentNetworkApiUtilsModule
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.rpc.model.HandshakeResult
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import java.lang.reflect.Proxy
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock
import kotlinx.rpc.withService
import org.koin.core.Koin
import org.koin.core.module.Module
import org.koin.dsl.koinApplication
import org.koin.dsl.module

/** One side of the connection (the app's or the agent's), with the given rpc module. */
internal fun rpcSideContainer(rpcModule: Module, scope: CoroutineScope): Koin = koinApplication {
    // The caller's scope and the bindings below complete what the two modules get from the
    // container.
    modules(agentNetworkApiUtilsModule, rpcModule, module {
        // Binding the scope lets get() supply it, as ExitTriggerImpl(get()) does here.
        single { scope }
        single<Clock> { Clock.System }
        single<ExitTrigger> { ExitTriggerImpl(get()) }
        single<SettingsManager> {
            object : SettingsManager {
                /**
                 * updateSettings ignores every transform, so this side's settings stay at the
                 * SelfSettings defaults throughout.
                 */
                override val settings = MutableStateFlow(SelfSettings())
                override var proxyPassword = ""
                override var apiKeyHeaderValue = ""
                override fun updateSettings(transform: (SelfSettings) -> SelfSettings) = Unit
            }
        }
        // The same versions on both sides ask the user nothing.
        single<DialogManager> {
            // Any call on this proxy throws IllegalStateException naming the method, so a dialog
            // during the handshake fails the test.
            Proxy.newProxyInstance(DialogManager::class.java.classLoader, arrayOf(DialogManager::class.java)) { _, method, _ ->
                error("No dialog is expected: ${method.name}")
            } as DialogManager
        }
    })
}.koin

/**
 * The app and its agent joined as the program joins them (each side's own container with its rpc
 * module; the agent's with its tool modules), over a loopback socket in place of the forwarded port.
 */
class AgentConnectionTest {
    /**
     * Wraps a socket's streams, with a fresh statistics flow for each process; the address string
     * is only a label.
     */
    private fun process(address: String, socket: Socket) =
        RemoteToolboxProcess(address, socket.getInputStream(), socket.getOutputStream(), MutableStateFlow(TransportStatistics()))

    /**
     * Serves [agentApp]'s agent to one client over a loopback socket, as the agent's start serves each
     * connection, and connects the app's client to it.
     */
    private suspend fun connect(agentApp: ToolsApp, scope: CoroutineScope): Triple<ToolboxKrpcClient, Job, Socket> {
        // Loads the server module and an exit trigger into the agent's own container; each test
        // calls this once per ToolsApp.
        agentApp.koin.loadModules(listOf(agentNetworkApiUtilsModule, rpcServerModule, module {
            single<ExitTrigger> { ExitTriggerImpl(get()) }
        }))
        // Port 0 lets the OS choose a free port, with a backlog of 1 on loopback only. use closes
        // the listener when connect returns, while the accepted and client sockets stay open.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { listener ->
            val agent = scope.async(Dispatchers.IO) {
                agentApp.koin.get<RemoteToolboxServer>().serve(process("client", listener.accept()))
            }
            // The client connects to the listener's own address and port, so the pending accept
            // returns this socket.
            val socket = Socket(listener.inetAddress, listener.localPort)
            // Builds the app's side with the client module and connects over the socket, allowing
            // the handshake 30 seconds.
            val result = withTimeout(30.seconds) {
                rpcSideContainer(rpcClientModule, scope).get<RemoteToolboxClientFactory>()
                    .create(process("agent", socket), false, scope).connect()
            }
            // Fails the test unless the result is Success, and takes its client.
            val client = assertIs<RpcConnectionResult.Success>(result).client
            // serve's result is the agent's connection Job; it must be non-null and ready within
            // 30 seconds, and it is returned so tests can watch the connection end.
            return Triple(client, assertNotNull(withTimeout(30.seconds) { agent.await() }), socket)
        }
    }

    @Test
    fun `a client connects to the agent after the handshake, lists the agent's tools and leaves`() = runBlocking {
        // Each test owns a scope that its finally block cancels, ending every coroutine it
        // started, the agent's included.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // The agent's side: its tool modules on a temporary home, with a feed file that lists one tool.
        val agentApp = ToolsApp(Files.createTempDirectory("served").toOkioPath())
        // The feed file lives under the agent's temporary home.
        val feed = agentApp.home / "tools.feed"
        agentApp.fs.write(feed) {
            // One entry, application id "Tool", version "2.0", build "2.0.3"; the package URL
            // points at the agent's own port.
            writeUtf8("""{"feed_generation_time":"2026-01-01T00:00:00Z","entries":[{"application_id":"Tool","name":"Tool","version":"2.0","build":"2.0.3",
                "quality":{"name":"release","order_value":10000},"major_version":{"name":"2","order_value":2},
                "package":{"os":"linux","type":"tar.gz","url":"http://127.0.0.1:${agentApp.port}/tool.tar.gz","size":1,"checksums":[],"command":"bin/tool.sh"}}]}""")
        }
        // Switches the agent's feed source to this file.
        agentApp.koin.get<SettingsManager>().updateInternalSettings { it.copy(toolFeedSource = ToolFeedSource.FILE, toolFeedFilePath = feed.toString()) }
        // Reads the feed again so the agent's tool list is built from the file before the client
        // asks for it.
        agentApp.koin.get<RemoteApplications>().updateRemoteFeed(null)
        try {
            val (client, connection, socket) = connect(agentApp, scope)
            // Waits until the agent reports its services registered, with the tool service among
            // them, before calling it.
            assertContains(client.withService<ControlService>().awaitServicesRegistered(), "ToolManipulationService")
            // The agent's tools, as its own tool manager reads them from its feed.
            val tools = withTimeout(30.seconds) {
                // The first list may arrive empty, so this waits for the first one holding a tool.
                client.withService<ToolManipulationService>().getAvailableToolsList().first { it.tools.isNotEmpty() }
            }
            // The latest stable version name is the feed's "2.0", not its build "2.0.3".
            assertEquals(listOf(ApplicationType("Tool") to "2.0"), tools.tools.map { it.id to it.latestStableVersionName })

            // The agent ends the connection once its client says it leaves, and its start returns
            // once the client's end of the stream closes, as the app's exit closes it.
            client.withService<ControlService>().sendClientDisconnect(ClientDisconnectReason.CLIENT_EXIT)
            // Polls every 10 ms until the agent has cancelled its connection Job.
            withTimeout(30.seconds) { while (!connection.isCancelled) delay(10) }
            // Closing the client's socket ends the agent's input stream, which lets serve finish.
            socket.close()
            // The connection Job must complete within 30 seconds of the socket closing.
            withTimeout(30.seconds) { connection.join() }
        } finally {
            scope.cancel()
            agentApp.close()
        }
    }

    @Test
    fun `a client that passes the handshake but never binds is dropped at its keepalive timeout, freeing the agent for the next client`() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // Only the client side's container is built; the server is made directly so its keepalive
        // timeout can be set to one second.
        val side = rpcSideContainer(rpcClientModule, scope)
        // The last argument is the timeout of one second, so a silent client is dropped about a
        // second after the handshake.
        val server = RemoteToolboxServerImpl(emptyList(), side.get(), side.get(), scope, MutableStateFlow(SelfSettings()), Clock.System, 1.seconds)
        // The client accepts replacing other users and never asks for the agent to be closed and
        // redeployed.
        val decisions = object : ClientDecisions {
            override suspend fun shouldKickUsersAndConnect(userIdentity: String) = true
            override suspend fun shouldCloseAgentAndRedeploy(concurrentUserIdentity: String?) = false
        }
        try {
            ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { listener ->
                val served = scope.launch(Dispatchers.IO) { server.serve(process("client", listener.accept())) }
                Socket(listener.inetAddress, listener.localPort).use { socket ->
                    val client = process("agent", socket)
                    // Runs only the handshake's client part on the raw reader and writer; no RPC
                    // client is bound afterwards.
                    assertEquals(HandshakeResult.Success, side.get<HandshakeProcedure>().clientPart(client.reader, client.writer, decisions, false))
                    // The client stays connected and silent.
                    withTimeout(30.seconds) { served.join() }
                    // The connection mutex must be released after the drop, so a next client can
                    // connect.
                    assertFalse(server.connectionMutex.isLocked)
                }
            }
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun `the agent signs in to the organisation with what the app hands over, and with the app's new token once its account expires`() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val agentApp = ToolsApp(Files.createTempDirectory("served").toOkioPath())
        // The clock of both machines, moved on below.
        var ahead = Duration.ZERO
        val clock = object : Clock { override fun now() = Clock.System.now() + ahead }
        // Replaces the agent's Clock binding, so moving ahead also ages the agent's tokens.
        agentApp.koin.loadModules(listOf(module { single<Clock> { clock } }))
        // Opens and closes a server socket to find a free port for the organisation server.
        val port = ServerSocket(0).use { it.localPort }
        // Starts the HTTPS organisation server defined in stubs.organization on that port.
        stubs.organization.main(arrayOf(port.toString()))
        // The app's side, signed in to the organisation: its machine config and tokens (taken with a
        // code, renewed with the refresh token), read past the server's self-signed certificate.
        val trustAll = object : X509TrustManager {
            // Accepts any certificate chain, so the test's requests pass the server's self-signed
            // certificate.
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = Unit
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) = Unit
            override fun getAcceptedIssuers() = emptyArray<X509Certificate>()
        }
        val ssl = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustAll), null) }
        // Redirects are not followed, so the login response's Location header can be read; a body
        // makes it a POST.
        fun request(path: String, body: String? = null) = (URI("https://localhost:$port$path").toURL().openConnection() as HttpsURLConnection).apply {
            sslSocketFactory = ssl.socketFactory
            instanceFollowRedirects = false
            if (body != null) { doOutput = true; outputStream.use { it.write(body.toByteArray()) } }
        }
        var refreshToken = ""
        // Parses the token response, keeps its refresh token for the next renewal, and sets the
        // expiry to the test clock's now plus expires_in seconds.
        fun tokens(path: String, body: String) = Json.parseToJsonElement(request(path, body).inputStream.readBytes().decodeToString()).jsonObject.let {
            refreshToken = it.getValue("refresh_token").jsonPrimitive.content
            val access = it.getValue("access_token").jsonPrimitive.content
            AuthToken("Bearer $access", null, access, clock.now() + it.getValue("expires_in").jsonPrimitive.long.seconds)
        }
        val configData = request("/api/machine-config").inputStream.readBytes()
        // The challenge is the PKCE S256 form of "verifier": its SHA-256 digest in base64url with
        // no padding, which the token request proves by sending the verifier.
        val challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest("verifier".toByteArray()))
        // The authorization code is the code query parameter of the redirect's Location, cut at
        // the next '&'.
        val code = request("/api/login?challenge=$challenge").getHeaderField("Location").substringAfter("code=").substringBefore('&')
        var token = tokens("/api/login/token", """{"code":"$code","verifier":"verifier"}""")
        val appAccounts = object : ToolboxEnterpriseAccountProvider by absent() {
            override val activeAccount = MutableStateFlow<ToolboxEnterpriseAccount?>(ToolboxEnterpriseAccount("1", fullName = "Test User", tbeServerUrl = "https://localhost:$port"))
            // A forced refresh fetches a new token with the refresh token and replaces the current
            // one; otherwise the current token is returned.
            override suspend fun getAuth(accountId: String, forceRefresh: Boolean): AuthToken {
                if (forceRefresh) token = tokens("/api/login/refresh", """{"refresh_token":"$refreshToken"}""")
                return token
            }
        }
        // The app's configuration manager stores its admin and user configs under the agent's
        // home, in the app folder.
        val appConfigs = EnterpriseConfigManagerImpl(EnterpriseMachineConfigStorage(agentApp.home / "app" / "admin", agentApp.home / "app" / "user", agentApp.fs), scope)
        // The machine config read from the server becomes the app's accepted config.
        appConfigs.acceptConfigFromLink(ToolboxEnterpriseMachineConfigSuggestion(TbeMachineConfigFactory.fromConfigData(configData)))
        val appSettings = object : SettingsManager by absent() {
            // The settings start from the defaults, with only the internal
            // enableJbidesRdIntegration flag turned on.
            override val settings = MutableStateFlow(SelfSettings().run { copy(internal = internal.copy(enableJbidesRdIntegration = true)) })
        }
        // The remote machine trusts the organisation's certificate, as the app's user accepted it.
        agentApp.fs.write(agentApp.home / "data" / "cacerts") {
            // The certificate file is the single PEM in the config's httpsTrustStorePem array.
            writeUtf8(Json.parseToJsonElement(configData.decodeToString()).jsonObject.getValue("httpsTrustStorePem").jsonArray.single().jsonPrimitive.content)
        }
        try {
            val (client, _, socket) = connect(agentApp, scope)
            // configure is launched in the scope, so the test goes on while the provider hands the
            // app's account over.
            scope.launch { EnterpriseAccountConfigurationProvider(appSettings, appAccounts, appConfigs).configure(client, absent()) }

            val accounts = agentApp.koin.get<ToolboxEnterpriseAccountProvider>()
            // The agent's active account appears once the handover has reached it.
            val account = withTimeout(30.seconds) { accounts.activeAccount.filterNotNull().first() }
            // The agent must have taken on the organisation's machine config, whose company name
            // the server reports.
            assertEquals("Example Organization", agentApp.koin.get<EnterpriseConfigManager>().config.value?.machineConfig?.companyName)
            assertEquals("Test User", account.fullName)
            val first = token.header
            // The agent's token header must equal the app's current token.
            assertEquals(first, accounts.getAuth(account.id).header)

            // The token's end passes: the agent's account expires, and the app answers its request
            // with a new token.
            ahead = 2.hours
            // The agent's account, now expired, must throw LoginRequiredException rather than
            // return the old token.
            assertFailsWith<LoginRequiredException> { accounts.getAuth(account.id) }
            // The active account follows the accounts a moment later: it may still show the account
            // as it was before its expiry, so the wait is for the one the renewal signs in.
            val renewed = withTimeout(30.seconds) { accounts.activeAccount.filterNotNull().first { !it.expired && it != account } }
            // The app's token has changed, which shows the app renewed it when the agent asked.
            assertNotEquals(first, token.header)
            // The renewed account must return the app's new header.
            assertEquals(token.header, accounts.getAuth(renewed.id).header)

            // The same for the app's vendor account, whose token the app renews when asked.
            var jbToken = AuthToken("Bearer h.eyJzdWIiOiJ1c2VyLTEifQ.first", null, null, clock.now() + 1.hours)
            val appJb = object : JetBrainsAccountProvider by absent() {
                override val activeAccount = MutableStateFlow<JetBrainsAccount?>(JetBrainsAccount("user-1", email = "user@example.com"))
                // Returns the active account only when the id matches it, and null otherwise.
                override fun getAccount(id: String) = activeAccount.value?.takeIf { it.id == id }
                override suspend fun getAuth(accountId: String, forceRefresh: Boolean): AuthToken {
                    // A forced refresh swaps in the token ending in ".next", again valid for one
                    // hour on the moved clock.
                    if (forceRefresh) jbToken = AuthToken("Bearer h.eyJzdWIiOiJ1c2VyLTEifQ.next", null, null, clock.now() + 1.hours)
                    return jbToken
                }
            }
            // The vendor account is handed over the same way, through the same client.
            scope.launch { JBAccountConfigurationProvider(appJb).configure(client, absent()) }
            val jb = agentApp.koin.get<JetBrainsAccountProvider>()
            val jbAccount = withTimeout(30.seconds) { jb.activeAccount.filterNotNull().first() }
            // The clock is now four hours ahead, past the first vendor token's expiry at three
            // hours.
            ahead += 2.hours
            // The expired vendor token must make the agent throw LoginRequiredException.
            assertFailsWith<LoginRequiredException> { jb.getAuth(jbAccount.id) }
            // The agent takes the account before its token: it asks until it holds the new token.
            withTimeout(30.seconds) { while (runCatching { jb.getAuth(jbAccount.id).header }.getOrNull() != "Bearer h.eyJzdWIiOiJ1c2VyLTEifQ.next") delay(100) }
            // Closing the socket ends the connection before the scope is cancelled.
            socket.close()
        } finally {
            scope.cancel()
            agentApp.close()
        }
    }

    @Test
    fun `an environment's collect-logs action archives this machine's logs and its agent's`() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val agentApp = ToolsApp(Files.createTempDirectory("served").toOkioPath())
        // The app and its agent read their logs folder, here the same one.
        val logs = Files.createTempDirectory("logs")
        // Cleared in finally, so later tests don't read this folder.
        System.setProperty("toolbox.log.path", logs.toString())
        // A single log file whose text both archive entries must match.
        logs.resolve("toolbox.latest.log").toFile().writeText("a log line")
        try {
            val (client, _, _) = connect(agentApp, scope)
            // An environment id with provider "ssh"; the collector finds the environment by
            // walking the manager's providers.
            val id = DevEnvironmentId(DevEnvironmentProviderId("ssh"), "user@host:22")
            // The connected environment reaches the agent's services as the raw interfaces factory joins them.
            val interfaces = object : RawInterfaces by absent() {
                // Logs are collected from the agent over the connected client.
                override val logsCollectorService = client.withService<LogsCollectorService>()
                // The descriptor manager is built over the client's service and this test's scope.
                override val environmentDescriptorManagerUnsafe = RemoteEnvironmentDescriptorManager.unsafe(client.withService(), scope)
            }
            // The rawInterfaces flow already holds the interfaces, so the action needs no wait for
            // a connection.
            val environment = object : DevEnvironment by absent() {
                override val id = id
                override val pluginId = id.providerId
                override val rawInterfaces = MutableStateFlow<RawInterfaces?>(interfaces)
                override val environmentScope = scope
                override val diagnosticInfoCollector = null
            }
            val provider = object : DevEnvironmentProvider by absent() {
                override val id = id.providerId
                override val environments = MutableStateFlow(listOf<DevEnvironment>(environment))
                override val diagnosticInfoCollector = null
            }
            val manager = object : DevEnvironmentManager by absent() {
                override val providers = MutableStateFlow(listOf<DevEnvironmentProvider>(provider))
            }
            // Completes with the path the collector asks the OS to open, which is the archive.
            val opened = CompletableDeferred<okio.Path>()
            val osIntegration = object : OSIntegrationManager by absent() {
                override fun openPath(path: okio.Path) { opened.complete(path) }
            }
            val fileUtils = FileUtilsImpl(Files.createTempDirectory("temp").toOkioPath(), FileSystem.SYSTEM, scope)
            // Collects from the real file system into temporary files from fileUtils, with
            // logsDirectory and "toolbox" as further arguments.
            val collector = RemoteDevLogArchiveCollectorImpl(FileSystem.SYSTEM, absent(), absent(), manager, osIntegration, logsDirectory, "toolbox", fileUtils)
            // Picks the single runnable action labelled with the translated "Collect logs" and
            // runs it.
            DefaultDevEnvironmentActionProvider(collector, UIGlobalStateManager()).getActions(environment)
                .filterIsInstance<RunnableActionDescription>().single { it.label == trl("Collect logs") }.run()

            // The archive shown holds this machine's log and, under Host, the agent's.
            val archive = ZipFile(withTimeout(30.seconds) { opened.await() }.toFile())
            // Maps each entry name to its text.
            val entries = archive.entries().toList().associate { it.name to archive.getInputStream(it).reader().readText() }
            // This machine's log is stored as "Toolbox.latest.log", capitalised, while the file is
            // named toolbox.latest.log.
            assertEquals("a log line", entries["Toolbox.latest.log"])
            // On failure the message lists the archive's entry names.
            assertEquals("a log line", entries["Host/agent/toolbox.latest.log"], entries.keys.toString())
        } finally {
            // Clears the log path first, then cancels the scope and closes the agent app.
            System.clearProperty("toolbox.log.path")
            scope.cancel()
            agentApp.close()
        }
    }

    @Test
    fun `a log blob that its reader leaves unread in part, as a zip reader leaves the zip's directory, ends its transfer`() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // More than the pipe holds is left unread.
        val blob = flowOf(MultipartBlobDto.BeginDto("application/zip"), MultipartBlobDto.PartDto(Base64.getEncoder().encodeToString(ByteArray(64 * 1024))), MultipartBlobDto.EndDto)
        try {
            // The reader takes one byte and returns; the test passes only if
            // withMimeAndInputStream then returns within 30 seconds instead of blocking on the
            // unread rest.
            withTimeout(30.seconds) { scope.async { blob.withMimeAndInputStream { _, input -> input.read() } }.await() }
        } finally {
            // Cancelling the scope also ends the async call if the timeout fired.
            scope.cancel()
        }
    }
}
