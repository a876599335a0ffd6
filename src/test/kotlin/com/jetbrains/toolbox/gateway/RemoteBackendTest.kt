/*
 * Covers two sides of remote development. First, `ClientOverSshTunnelConnector` turns a backend's
 * loopback join link into a local link through a SOCKS5 proxy run in this process. Second,
 * `ClientConnectionHandler` registers clients in `ClientConnectionTracker` under the environment
 * and channel ids they send. Collaborators are small objects, `absent()` delegates, or `answering`
 * proxies that reply only to the getters they name. Every coroutine runs in `scope`, which is
 * cancelled after each test.
 */
package com.jetbrains.toolbox.gateway

import com.intellij.remoteDev.thinClientLink.ClientToGtwMessage
import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.services.remoteDev.ClientToToolboxMessage
import com.intellij.station.comms.common.services.remoteDev.ToolboxToClientMessage
import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.AppRestartInhibitorImpl
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshValidationFailure
import com.jetbrains.toolbox.common.extensions.parseFragment
import com.jetbrains.toolbox.gateway.impl.ClientConnectionHandler
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.gateway.ssh.ClientOverSshTunnelConnector
import com.jetbrains.toolbox.gateway.ssh.SshAuthenticationManager
import com.jetbrains.toolbox.gateway.ssh.SshPasswordStore
import com.jetbrains.toolbox.gateway.ssh.SshProcess
import com.jetbrains.toolbox.gateway.ssh.connection.SshHostTunnelConnector
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.jbclient.clientLink.GatewayMessageSender
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandle
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManager
import com.jetbrains.toolbox.jbclient.clientLink.JBClientCreationInfo
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.network.httpServer.BuiltInServer
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.absent
import com.jetbrains.toolbox.tools.model.ToolRemoteDevStatus
import java.io.DataInputStream
import java.lang.reflect.Proxy
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.URLEncoder
import java.nio.file.Files
import kotlin.concurrent.thread
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * An IDE started as a backend on a remote host reports a join link naming its loopback port: the
 * app forwards that port through the ssh connection's SOCKS proxy (what `ssh -D` opens; a small
 * SOCKS5 server on this machine here) and gives the client a local link whose port reaches the
 * backend. A client started for a remote IDE connects back to the app with its link's ids.
 */
class RemoteBackendTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val loopback = InetAddress.getLoopbackAddress()
    private val name = "user@host:22"

    @AfterTest
    fun stop() = scope.cancel()

    @Test
    fun `the backend's join link becomes a local link whose port reaches the backend`() = runBlocking {
        // The backend listens on loopback, accepts one connection, writes one line and closes.
        // That line is what the test later reads through the local link.
        val backend = ServerSocket(0, 50, loopback)
        thread(isDaemon = true) { backend.accept().use { it.getOutputStream().write("backend\n".toByteArray()) } }
        // The join link's port is the backend's port. The fragment carries `fp=host`, which the
        // test checks survives the rewrite.
        val status = ToolRemoteDevStatus.IntelliJ(
            1, "tcp://127.0.0.1:${backend.localPort}#jt=token&p=TL&fp=host&cb=243.100", false, 0, false,
            WellKnownApplications.unknown, BuildNumber("243.100"),
        )
        // This completes when the connector asks for a client handle, carrying the rewritten link.
        val created = CompletableDeferred<JBClientCreationInfo>()
        val handles = object : JBClientConnectionHandleManager {
            // The handle returned stays open, and `created` records the creation info after the
            // handle exists.
            override fun createConnectionHandle(info: JBClientCreationInfo) = openHandle(info.backendConnectionUri).also { created.complete(info) }
            override fun getConnectionHandle(uid: String?) = null
            override fun findConnectionByFingerprint(fingerprint: String?) = null
        }
        // The proxy answers by JVM method name, so the properties are reached through their
        // getters: the process is alive, it has no failures, and its dynamic forwarding port is
        // the SOCKS proxy started here.
        val sshProcess = answering<SshProcess>(
            "isAlive" to true, "getDynamicForwardingPort" to socksProxy(), "getSshFailures" to MutableStateFlow(emptySet<SshValidationFailure>()),
        )

        withTimeout(30_000) {
            // `connect` must return within 30 s; the server, visibility and statistics objects it
            // receives are the fields defined at the end of the class.
            ClientOverSshTunnelConnector(
                server, DevEnvironmentId(DevEnvironmentProviderId("ssh"), name), MutableStateFlow(name), status, flowOf(listOf(status)),
                MutableStateFlow(SshHostTunnelConnector(sshProcess, scope)), handles, visibility, statistics, scope,
            ).connect()
        }

        val link = created.await().backendConnectionUri
        assertEquals("127.0.0.1" to "host", link.host to link.parseFragment()["fp"])
        // Reading `backend` from the link's port shows that the local port is forwarded through
        // the SOCKS proxy to the backend socket.
        assertEquals("backend", Socket(link.host, link.port).use { it.getInputStream().bufferedReader().readLine() })
    }

    @Test
    fun `a client started with the link of a remote IDE is found under the environment the link names`() = runBlocking {
        val tracker = ClientConnectionTracker(absent(), absent(), AppRestartInhibitorImpl())
        // Capacity 1 lets `send` return without waiting for the handler to take the message.
        val messages = Channel<ClientToToolboxMessage>(1)
        // The i18n manager answers only `getState`, with a state flow holding an `absent()` I18n.
        val i18n = answering<I18nManager>("getState" to MutableStateFlow(absent<I18n>()))
        // `connected` starts reading the client's messages in `scope`; it is handed the test's
        // channel and a context with no headers.
        ClientConnectionHandler(
            answering("getProviders" to MutableStateFlow(emptyList<DevEnvironmentProvider>())), tracker,
            SshAuthenticationManager(absent(), SshPasswordStore(absent()), scope), absent(), absent(), i18n, scope,
        ).connected(scope, client(messages), answering<HttpContext>("getHeaders" to emptyMap<String, String>()))

        // The client's link names the environment URL-encoded, and the client sends the ids as its link has them.
        messages.send(ClientToToolboxMessage.ConnectionRequest("ssh", URLEncoder.encode(name, "UTF-8"), "channel"))

        // `URLEncoder.encode("user@host:22", "UTF-8")` gives `user%40host%3A22`. The connection is
        // found under the plain name, so the handler decodes the id before registering it.
        withTimeout(10_000) { tracker.awaitConnection(DevEnvironmentId(DevEnvironmentProviderId("ssh"), name), "channel") }
    }

    @Test
    fun `a client that connects again stays found when its earlier connection ends`() = runBlocking {
        val tracker = ClientConnectionTracker(absent(), absent(), AppRestartInhibitorImpl())
        val handler = ClientConnectionHandler(
            answering("getProviders" to MutableStateFlow(emptyList<DevEnvironmentProvider>())), tracker,
            SshAuthenticationManager(absent(), SshPasswordStore(absent()), scope), absent(), absent(),
            answering<I18nManager>("getState" to MutableStateFlow(absent<I18n>())), scope,
        )
        val env = DevEnvironmentId(DevEnvironmentProviderId("ssh"), name)
        // Each connection gets its own scope with a child `Job` of the test scope, so cancelling
        // one ends only that connection. Each also gets its own `HttpContext` proxy, which serves
        // as its identity.
        val connections = List(2) { CoroutineScope(Job(scope.coroutineContext.job)) to answering<HttpContext>("getHeaders" to emptyMap<String, String>()) }
        for ((connection, context) in connections) {
            val messages = Channel<ClientToToolboxMessage>(1)
            handler.connected(connection, client(messages), context)
            messages.send(ClientToToolboxMessage.ConnectionRequest("ssh", name, "channel"))
            // Identity (`!==`) is compared so that the loop ends only once this connection's
            // context is the tracker's entry. After the second pass the second connection has
            // replaced the first.
            withTimeout(10_000) { while (tracker.tryFindConnection(env, "channel")?.httpContext !== context) delay(10) }
        }

        // Ending the first connection must not remove the entry that the second connection now
        // owns.
        connections.first().first.coroutineContext.job.cancelAndJoin()
        assertSame(connections.last().second, tracker.tryFindConnection(env, "channel")?.httpContext)
    }

    /** The SOCKS5 proxy of the ssh connection. */
    private fun socksProxy(): Int {
        // The proxy listens on loopback; an accept loop in a daemon thread hands each client to
        // its own daemon thread, and `runCatching` drops that client's errors.
        val proxy = ServerSocket(0, 50, loopback)
        thread(isDaemon = true) {
            while (true) {
                val client = proxy.accept()
                thread(isDaemon = true) { runCatching { join(client) } }
            }
        }
        // This port is what the `SshProcess` proxy reports as its dynamic forwarding port.
        return proxy.localPort
    }

    /** Joins a SOCKS5 CONNECT to its target. */
    private fun join(client: Socket) {
        val input = DataInputStream(client.getInputStream())
        val output = client.getOutputStream()
        // The greeting's first byte is read and ignored, then the length-prefixed method list is
        // skipped whole.
        input.readByte()
        input.skipNBytes(input.readByte().toLong())
        output.write(byteArrayOf(5, 0))
        // The fixed three-byte head of the request is skipped; the address type byte that follows
        // decides the length.
        input.skipNBytes(3)
        // Address type 1 reads four address bytes; any other type is read as sixteen.
        val address = ByteArray(if (input.readByte() == 1.toByte()) 4 else 16).also(input::readFully)
        // `readUnsignedShort` reads the port big-endian, the byte order the request uses.
        val target = Socket(InetAddress.getByAddress(address), input.readUnsignedShort())
        // A fixed reply goes back to the client before any data flows.
        output.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
        // Target-to-client copying runs in its own thread and closes the client when the target's
        // stream ends.
        thread(isDaemon = true) { runCatching { target.getInputStream().transferTo(output) }; client.close() }
        // Client-to-target copying runs on this thread until the client's stream ends.
        input.transferTo(target.getOutputStream())
    }

    /** An interface that answers the named getters and fails on every other call. */
    private inline fun <reified T : Any> answering(vararg answers: Pair<String, Any>): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
            answers.toMap()[method.name] ?: throw UnsupportedOperationException(method.name)
        } as T

    /** The client's handle, open until the test ends. */
    private fun openHandle(link: URI) = object : JBClientConnectionHandle {
        // The handle reports the link it was created with; `updateJoinLink` does not change it.
        override val currentJoinLink = link
        override suspend fun updateJoinLink(link: URI, reconnectIfConnected: Boolean) = Unit
        override fun focusClient() = Unit
        override suspend fun notifyReconnect() = Unit
        override fun close() = Unit
        // `awaitClose` suspends until cancelled, so the handle never reports itself closed while
        // the test runs.
        override suspend fun awaitClose() = awaitCancellation()
        override fun receive(message: ClientToGtwMessage) = Unit
        override fun connected(sender: GatewayMessageSender) = Unit
        override fun disconnected(sender: GatewayMessageSender) = Unit
    }

    /**
     * The connector is given only a loopback address and port 0 as the app's server.
     */
    private val server = object : BuiltInServer {
        override val address: InetAddress = loopback
        override val port = 0
    }

    /**
     * Each visibility notification returns a closeable that does nothing when closed.
     */
    private val visibility = object : EnvironmentVisibilityManager {
        override fun notifyVisibleStatus(devEnvironmentId: DevEnvironmentId) = AutoCloseable {}
        override fun notifyEnvironmentOpened(id: DevEnvironmentId?) = Unit
        override fun notifyBackendConnection(id: DevEnvironmentId) = AutoCloseable {}
    }

    private val statistics = object : StatisticsManager {
        override val logger = FeatureUsageLogger(Files.createTempFile("events", ".log"), "session", "build") { false }
        override suspend fun openEventLog() = Unit
        override suspend fun forcedDumpJBAnalytics() = Unit
        override fun reportServiceState(serviceManager: ServiceManager) = Unit
        override fun scheduleStateCollectionTask(action: suspend () -> Unit) = Unit
    }

    /** A client whose messages are the ones the test sends. */
    private fun client(messages: Channel<ClientToToolboxMessage>) = object : TypedWebsocketClient<ClientToToolboxMessage, ToolboxToClientMessage> {
        // The client always reports itself connected, and its incoming messages are the test's
        // channel. Each `ConnectionRequest` the test sends therefore reaches the handler as if the
        // client had sent it.
        override val isConnected = MutableStateFlow(true)
        override val incomingMessages = messages
        override suspend fun send(message: ToolboxToClientMessage) = Unit
        override suspend fun close() = Unit
    }
}
