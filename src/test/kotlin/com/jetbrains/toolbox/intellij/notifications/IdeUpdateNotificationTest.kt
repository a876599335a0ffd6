/*
 * Checks how update notifications reach a running IDE over HTTP. The responder finds the IDE's
 * token and port through its .vmoptions file and the port file named there, then posts to a local
 * server that plays the IDE's built-in one. The first test wires IntelliJUpdateNotifier to fakes,
 * so that an offered update leads to an update request once the server accepts. The other tests
 * call the responder directly to check refusals and an invalid port. Each test calls ideStarted
 * before posting, and stop tears down the shared scope and server.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.intellij.IntelliJStatusJson
import com.jetbrains.toolbox.intellij.IntelliJStatusManager
import com.jetbrains.toolbox.intellij.ideBuild
import com.jetbrains.toolbox.intellij.ideInstance
import com.jetbrains.toolbox.intellij.toolManager
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManagerImpl
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsValidator
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.tools.ToolRunningStatusChecker
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessParameters
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUpdate
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath

class IdeUpdateNotificationTest {
    private val fileSystem = FileSystem.SYSTEM
    private val dir = Files.createTempDirectory("ide").toOkioPath()
    private val ide = ideInstance(dir / "ide")
    private val channelId = ChannelId("ide")

    // The running IDE's built-in server: it records each request and answers with [reply].
    private val requests = mutableListOf<Triple<String, String?, String>>()
    /**
     * A mutable status and body pair, so a test can switch the answer between requests; the
     * default accepts.
     */
    private var reply = 200 to """{"status":"accepted"}"""
    /**
     * Binding to port 0 lets the system pick a free port, which is read back later from
     * server.address; a backlog of 0 uses the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/toolbox/") { exchange ->
            val body = exchange.requestBody.readAllBytes().decodeToString()
            // Each recorded entry is the request path, its Authorization header (null when absent)
            // and its body, in arrival order.
            requests += Triple(exchange.requestURI.path, exchange.requestHeaders.getFirst("Authorization"), body)
            val answer = reply.second.toByteArray()
            // The length sent is the byte count of the encoded reply, not its character count.
            exchange.sendResponseHeaders(reply.first, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        start()
    }
    private val scope = CoroutineScope(Dispatchers.Default)
    private val vmOptionsManager = VmOptionsManagerImpl(fileSystem, VmOptionsValidator(fileSystem, dir / "ports"))
    /**
     * The responder reads the IDE's address through the same kind of VmOptionsManagerImpl whose
     * file format ideStarted writes.
     */
    private val responseManager = IntelliJResponseManagerImpl(IntelliJLocalAddressInfoProviderImpl(vmOptionsManager, fileSystem))

    // What the IDE writes when it starts: its token in its .vmoptions file and its port in the file named there.
    private fun ideStarted(port: Int = server.address.port) {
        // The port is written with a trailing newline, and the first test expects the post to
        // succeed anyway, so the reader must accept it.
        fileSystem.write(dir / "port") { writeUtf8("$port\n") }
        fileSystem.write("${dir / "ide"}.vmoptions".toPath()) {
            writeUtf8("-Dtoolbox.notification.token=secret\n-Dtoolbox.notification.portFile=${dir / "port"}\n")
        }
    }

    @AfterTest
    fun stop() {
        // Cancelling the scope stops the notifier's background work before the server goes away;
        // stop(0) closes without waiting for open exchanges.
        scope.cancel()
        server.stop(0)
    }

    @Test
    fun `a running IDE is offered its update, and the update starts once the IDE accepts`() = runBlocking {
        ideStarted()
        val updated = CompletableDeferred<String>()
        val update = ideBuild("2.0.5")
        // The channel is idle with a full update to 2.0.5 pending and status Ok, which is what the
        // notifier offers to the IDE.
        val model = MutableStateFlow(mapOf(channelId to ChannelState.Idle(ide.channel, ide.tool, ChangeOptions(ToolUpdate.Full(update), null, null, ChangeOptions.Status.Ok))))
        // The fake dispatches on the called name. "getModel" returns the model above, and any name
        // starting with "update-" completes updated with its single argument. Anything else fails
        // the test.
        val toolManager = toolManager { name, args ->
            when {
                name == "getModel" -> model
                name.startsWith("update-") -> updated.complete(args.single() as String)
                else -> error("unexpected $name")
            }
        }
        val running = object : IntelliJStatusManager {
            // A status entry with pid 1 for the channel makes the IDE count as running.
            override val status = MutableStateFlow(mapOf(channelId to IntelliJStatusJson(pid = 1)))
            override suspend fun shutdown(id: ChannelId) = false
        }
        val statistics = object : StatisticsManager {
            override val logger = FeatureUsageLogger(Files.createTempFile("events", ".log"), "session", "1") { false }
            override suspend fun openEventLog() = Unit
            override suspend fun forcedDumpJBAnalytics() = Unit
            override fun reportServiceState(serviceManager: ServiceManager) = Unit
            override fun scheduleStateCollectionTask(action: suspend () -> Unit) = Unit
        }
        val launcher = object : ProcessLauncher() {
            // The launcher fails if its process runner is touched, and launch returns null, so
            // nothing is started outside the tool manager fake.
            override val processes: ProcessRunner get() = error("nothing is launched")
            override fun launch(toolParameters: ToolParameters, processParameters: ProcessParameters) = null
        }

        val ideRuns = object : ToolRunningStatusChecker { override fun isRunning(toolInstance: ToolInstance) = true }
        // The notifier is only constructed and nothing else is called on it, so the request
        // awaited below comes from work it starts on its own.
        IntelliJUpdateNotifier(IntelliJNotifierImpl(responseManager, ideRuns), running, toolManager, launcher, statistics, scope)

        // updated receives the channel id string passed to the update call; the timeout keeps a
        // stalled notifier from hanging the test.
        assertEquals(channelId.value, withTimeout(10.seconds) { updated.await() })
        val (path, authorization, body) = requests.single()
        assertEquals("/api/toolbox/update-notification", path)
        // The header is "toolbox " followed by the token that ideStarted wrote into the options
        // file.
        assertEquals("toolbox secret", authorization)
        assertTrue("\"2.0.5\"" in body, body)
    }

    @Test
    fun `an IDE that refuses a notification for too many requests fails it, any other refusal gives no answer`() = runBlocking {
        ideStarted()
        val notification = IntelliJApiNotification(ideBuild("2.0.5").build.id, "2.0")

        // A 429 with an empty body raises TooManyRequestsException instead of returning a value.
        reply = 429 to ""
        assertFailsWith<IntelliJResponseManager.TooManyRequestsException> {
            responseManager.postNotificationToIntelliJServer(ide, "update-notification", notification)
        }
        // A 500 yields null even though its body says accepted, so the status decides before the
        // body is read.
        reply = 500 to """{"status":"accepted"}"""
        assertNull(responseManager.postNotificationToIntelliJServer(ide, "update-notification", notification))
    }

    @Test
    fun `no request is made to an IDE whose port file holds no valid port`() = runBlocking {
        // 70000 is above 65535, the largest TCP port, so the responder gives up before connecting.
        ideStarted(port = 70000)
        val notification = IntelliJApiNotification(ideBuild("2.0.5").build.id, "2.0")

        assertNull(responseManager.postNotificationToIntelliJServer(ide, "update-notification", notification))
        // An empty request list shows that no connection reached the server at all.
        assertEquals(emptyList(), requests)
    }
}
