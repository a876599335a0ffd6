/*
 * Two tests of the link between the app and running IDEs. The first starts a global Koin context
 * with stationCommunicationsModule and a ToolManager that knows one channel at installDir. It then
 * launches a second JVM running stubs.ide.StandInIdeKt and follows it through discovery, status, a
 * focus request and shutdown. The second drives DefaultDiscoveryService directly to check that a
 * late disconnect of a replaced connection leaves the newer one in place. stop ends the child
 * process, Koin and the shared scope after each test.
 */
package com.jetbrains.toolbox.station

import com.intellij.station.comms.common.ServicesServerHostApplication
import com.intellij.station.comms.common.discovery.IdeHello
import com.intellij.station.comms.common.discovery.IdeStatus
import com.intellij.station.comms.common.services.RequestFocusMetaInfo
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.intellij.IntelliJDiscoveryStatusManager.Companion.Status
import com.jetbrains.toolbox.intellij.IntelliJDiscoveryStatusManagerImpl
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.station.comms.services.DefaultDiscoveryService
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.station.comms.services.StationServicesClientProvider
import com.jetbrains.toolbox.station.comms.stationCommunicationsModule
import com.jetbrains.toolbox.tools.absent
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.UpdateFilter
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.Path
import okio.Path.Companion.toOkioPath
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

class StationTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val home = Files.createTempDirectory("station").toOkioPath()
    private val installDir = home / "ide"
    private val ide = ApplicationType("IDE")
    private val channelId = ChannelId("ide-channel")
    /**
     * Only the first test sets it; in the second it stays null and stop skips it.
     */
    private var standIn: Process? = null

    @AfterTest
    fun stop() {
        standIn?.destroyForcibly()
        stopKoin()
        scope.cancel()
    }

    /**
     * The tool reported for channelId; its type ide is what the IDE process's status is expected
     * to carry.
     */
    private val installed = InstalledTool(
        ide, "IDE", null, versionName = "2025.1", majorVersion = null, buildNumber = BuildNumber("251.1"),
        ordinalBuildNumber = null, launchCommandDefault = null, supportsRemoteDevelopment = null, javaPath = null,
        propertiesDetected = true,
    )

    /**
     * Only the channel lookups are overridden; every other ToolManager member is delegated to
     * absent<ToolManager>().
     */
    private val toolManager = object : ToolManager by absent<ToolManager>() {
        // One channel, Idle, with installationDirectory installDir, so the IDE launched with that
        // directory can be matched to it.
        override val channelState = mapOf(
            channelId to MutableStateFlow<ChannelState>(ChannelState.Idle(Channel(updateFilter = UpdateFilter(), installationDirectory = installDir), installed, ChangeOptions.noChanges)),
        )
        // Matches only the exact installDir path and gives null for any other.
        override fun tryFindChannelIdByInstallationPath(path: Path) = channelId.takeIf { path == installDir }
        // The app's own matching by the hello's installation directory.
        override fun tryFindChannelId(ideConnection: IdeConnection) = super.tryFindChannelId(ideConnection)
    }

    @Test
    fun `a stand-in IDE connects over the station socket, its installed tool shows it running, and the app focuses and shuts it down`() = runBlocking {
        val koin = startKoin {
            modules(stationCommunicationsModule, module {
                single<CoroutineScope> { scope }
                single<ToolManager> { toolManager }
                // The status manager's four dependencies are resolved from the modules above.
                single { IntelliJDiscoveryStatusManagerImpl(get(), get(), get(), get()) }
            })
        }.koin
        val project = (home / "work" / "demo").toString()
        // The stand-in IDE runs in a process of its own (exit ends it) and finds the station where the app binds it.
        standIn = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path, "-Djava.io.tmpdir=" + System.getProperty("java.io.tmpdir"),
            "-cp", System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path"),
            "stubs.ide.StandInIdeKt", "IU", "2025.1", installDir.toString(), project,
        ).redirectErrorStream(true).redirectOutput((home / "ide.log").toFile()).start()
        // Compared with the connection's pid to show the connection belongs to this child.
        val pid = standIn!!.pid()
        val discovery = koin.get<DiscoveryService>()
        val statuses = koin.get<IntelliJDiscoveryStatusManagerImpl>()

        withTimeout(60_000) {
            // single() fails if more than one connection shows up.
            val connection = discovery.connectionsFlow.first { it.isNotEmpty() }.single()
            assertEquals(pid, connection.pid)
            assertEquals("IU", connection.productCode)
            // Statuses are keyed by Pid; the cast fails if the entry is not a Status.Value.
            val status = statuses.status.first { it.containsKey(Pid(pid)) }.getValue(Pid(pid)) as Status.Value
            assertEquals(ide, status.applicationType)
            // The reported open projects equal the one path given on the child's command line.
            assertEquals(listOf(project), status.value.openProjects.map { it.path })

            val client = koin.get<StationServicesClientProvider>().clientFor(connection)
            assertTrue(client.request(RequestFocusMetaInfo, RequestFocusMetaInfo.FocusRequest(true)).success)
            // On the app's hello the IDE asked for the app's log file (the one it writes), from the IDE it is.
            while (!Files.readString((home / "ide.log").toNioPath()).contains("toolbox.latest.log")) kotlinx.coroutines.delay(100)

            // After shutdown returns true, the wait ends only when the connection list is empty.
            assertTrue(statuses.shutdown(Pid(pid)))
            discovery.connectionsFlow.first { it.isEmpty() }
        }
        // waitFor returns false if the child has not exited within 10 seconds.
        assertTrue(standIn!!.waitFor(10, TimeUnit.SECONDS))
    }

    @Test
    fun `an IDE that says hello again keeps its status when its old connection's close comes late`() = runBlocking {
        // The host reports no known endpoints; its other members are delegated to absent().
        val discovery = DefaultDiscoveryService(object : ServicesServerHostApplication by absent() {
            override fun getKnownEndpoints() = emptyList<String>()
        }, BuildNumber("1"))
        // Both connections come from this one hello, so they share pid 42 and ids.
        val hello = IdeHello("1", "ide-1", "IU", "2025.1", 42, "/tmp/ide.sock", emptyList())
        val old = discovery.newIde(hello) {}
        val replacement = discovery.newIde(hello) {}
        // The status flow is taken for the replacement before the old connection's disconnect
        // arrives.
        val statuses = discovery.ideStatus(replacement)
        discovery.ideDisconnected(old)
        val status = IdeStatus(10_000, true, emptyList())
        discovery.ideStatusUpdate(replacement, status)
        // The replay cache holds only the update sent after the stale disconnect, so the flow was
        // not dropped.
        assertEquals(listOf(status), statuses.replayCache)
        // Only the replacement stays listed.
        assertEquals(listOf(replacement), discovery.connectionsFlow.value)
    }
}
