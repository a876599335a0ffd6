/*
 * Builds the analytics on real settings, a real keychain and the network module's download
 * manager, all kept in a temporary directory. The assistant provider finds the statistics server,
 * started once for the class, through a system property. The test logs a UI event before and after
 * enabling statistics, then flushes. It checks three places: what the server wrote to the
 * `received` file (one JSON object per line), the event log, and the sent-events log.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.keychain.selectBackend
import com.jetbrains.toolbox.FusAssistantProviderImpl
import com.jetbrains.toolbox.JetBrainsAnalyticsImpl
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIGlobalStateManager
import com.jetbrains.toolbox.accounts.keychain.KeychainImpl
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.networkModule
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.testMachineModule
import com.jetbrains.toolbox.testSettingsManager
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.koin.dsl.koinApplication
import org.koin.dsl.module

/**
 * Usage statistics recorded while allowed and sent, through the network module, to the statistics
 * stand-in (stubs/src/stubs/statistics) that the assistant URL setting points at.
 */
class StatisticsSendTest {
    /**
     * The companion's `init` runs once, when the class is first used, before any instance
     * initialiser. So the server is up and the property is set before `FusAssistantProviderImpl`
     * is built.
     */
    companion object {
        private val received = Files.createTempFile("received", ".log")
        init {
            // Port 0 gives a free port, and the socket is closed at once so the server can bind
            // it.
            val port = ServerSocket(0).use { it.localPort }
            // The server receives its port and the file to which it writes what it is sent.
            stubs.statistics.main(arrayOf("$port", received.toString()))
            System.setProperty("STATISTICS_ASSISTANT_URL", "http://localhost:$port/assistant.xml")
        }
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val dir = Files.createTempDirectory("statistics").toOkioPath()
    private val fs = FileSystem.SYSTEM
    /**
     * The keychain backend is chosen for the temporary directory, and the same keychain goes to
     * both the settings and the analytics.
     */
    private val keychain = KeychainImpl(selectBackend(dir.toFile(), null), scope)
    private val settings = testSettingsManager(dir, keychain, scope, fs)
    private val app = koinApplication {
        // Koin serves the very `settings` object that the analytics receive, plus a fresh
        // `UIGlobalStateManager`, next to the network and machine modules.
        modules(networkModule, testMachineModule(dir, scope, fs), module {
            single<SettingsManager> { settings }
            single<UIGlobalState> { UIGlobalStateManager() }
        })
    }
    private val downloads = app.koin.get<DownloadManager>()
    /**
     * The analytics get a device id, an event log and a sent-events log under `dir/statistics`,
     * the shared download manager for both sending and the assistant provider, and the scope.
     */
    private val analytics = JetBrainsAnalyticsImpl(
        "device-1", dir / "statistics" / "events.log", dir / "statistics" / "sent-events.log",
        settings, downloads, keychain, fs, listOf(FusAssistantProviderImpl("device-1", downloads)), scope,
    )

    @AfterTest
    fun stop() {
        app.close()
        scope.cancel()
    }

    @Test
    fun `a UI action is recorded only while statistics are allowed, and sent to the endpoint the assistant names`() = runBlocking {
        analytics.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, FusEnums.UIGenerator.MOUSE)
        // The event logged through the mouse, before enabling, creates no file at all.
        assertFalse(fs.exists(analytics.logFile), "nothing is recorded before statistics are allowed")

        analytics.enable(true)
        analytics.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, FusEnums.UIGenerator.HOTKEY)
        // Only the hotkey event is logged after enabling, and the file holds its id `self.tabs`.
        assertTrue("self.tabs" in fs.read(analytics.logFile) { readUtf8() })

        // `flushEventLogFile` sends the log to the endpoint the assistant names; its result can be
        // read from `received` as soon as it returns.
        analytics.flushEventLogFile()
        val sent = Files.readAllLines(received).map { Json.parseToJsonElement(it).jsonObject }
        // `single()` proves that only one event arrived: the one logged before enabling was never
        // kept.
        val event = sent.single().getValue("event").jsonObject
        assertEquals("self.tabs", event.getValue("id").jsonPrimitive.content)
        // The generator arrives lowercased as `hotkey`, matching `FusEnums.UIGenerator.HOTKEY`.
        assertEquals("hotkey", event.getValue("data").jsonObject.getValue("generator").jsonPrimitive.content)
        // After sending, the event log is gone and its events are appended to `sent-events.log`.
        assertFalse(fs.exists(analytics.logFile), "sent events leave the log")
        assertTrue("self.tabs" in fs.read(dir / "statistics" / "sent-events.log") { readUtf8() })
    }
}
