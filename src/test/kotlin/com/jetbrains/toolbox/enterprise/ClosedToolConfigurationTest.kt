/*
 * Builds a ToolsApp over a temp home holding one installed tool and a local feed file that names
 * it. The test switches the feed source to that file, refreshes, and waits for the tool's channel
 * to go Idle. reconfigureClosed is then given a terminator and a reconfigurator that each complete
 * a deferred. Both deferreds are awaited, the reconfigurator must see the tool's own directory,
 * and the channel must return to Idle.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.feed.RemoteApplications
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.settings.updateInternalSettings
import com.jetbrains.toolbox.tools.ToolsApp
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import com.jetbrains.toolbox.tools.model.ToolTerminator
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import okio.Path.Companion.toOkioPath

/**
 * An organisation's policy (VM options, required plugins) is applied to a tool once the tool is
 * closed, through the tool manager as the organisation's reconfigurator asks for it.
 */
class ClosedToolConfigurationTest {
    private val home = Files.createTempDirectory("tools").toOkioPath()
    private val dir = home / "apps/tool"
    /**
     * The files are written before ToolsApp is created, so the tool is on disk when the app starts
     * looking.
     */
    private val app = run {
        // A tool put in the tools folder, found at the start once the feed names it.
        FileSystem.SYSTEM.createDirectories(dir / "bin")
        // product-info.json and build.txt both give build 2.0.3, matching the feed entry's build.
        FileSystem.SYSTEM.write(dir / "product-info.json") {
            writeUtf8("""{"name":"Tool","version":"2.0","buildNumber":"2.0.3","productCode":"TL","launch":[{"launcherPath":"bin/tool.sh"}]}""")
        }
        FileSystem.SYSTEM.write(dir / "build.txt") { writeUtf8("TL-2.0.3") }
        FileSystem.SYSTEM.write(home / "tools.feed") {
            writeUtf8("""{"feed_generation_time":"2026-01-01T00:00:00Z","entries":[{"application_id":"Tool","name":"Tool","version":"2.0","build":"2.0.3",
                "quality":{"name":"release","order_value":10000},"major_version":{"name":"2","order_value":2},"intellij_platform":{"product_code":"TL"},
                "package":{"os":"linux","type":"tar.gz","url":"http://127.0.0.1:1/tool.tar.gz","size":1,"checksums":[],"command":"bin/tool.sh"}}]}""")
        }
        ToolsApp(Files.createTempDirectory("served").toOkioPath(), home)
    }

    @AfterTest
    fun stop() = app.close()

    @Test
    fun `a configuration asked for on a closed tool is applied once the tool is closed`() = runBlocking<Unit> {
        app.koin.get<SettingsManager>().updateInternalSettings { it.copy(toolFeedSource = ToolFeedSource.FILE, toolFeedFilePath = (home / "tools.feed").toString()) }
        // Refreshes the feed after the source change, since the tool only becomes a channel once
        // the feed names it.
        app.koin.get<RemoteApplications>().updateRemoteFeed(null)
        val toolManager = app.koin.get<ToolManager>()
        // Takes the first channel to reach Idle; with one tool in the feed, that is this tool's
        // channel.
        val id = withTimeout(30.seconds) { toolManager.model.first { m -> m.values.any { it is ChannelState.Idle } } }
            .entries.first { it.value is ChannelState.Idle }.key

        val closed = CompletableDeferred<Unit>()
        val applied = CompletableDeferred<ToolInstance>()
        toolManager.reconfigureClosed(id, object : ToolTerminator {
            // Reports success and signals that the terminate step ran.
            override suspend fun terminate(toolInstance: ToolInstance) = true.also { closed.complete(Unit) }
        }, object : ToolReconfigurator {
            override suspend fun reconfigure(toolInstance: ToolInstance) = toolInstance.also { applied.complete(it) }
        })
        withTimeout(30.seconds) { closed.await() }
        assertEquals(dir, withTimeout(30.seconds) { applied.await() }.channel.installationDirectory)
        // The channel has to settle back to Idle after the reconfiguration.
        withTimeout(30.seconds) { toolManager.model.first { it[id] is ChannelState.Idle } }
    }
}
