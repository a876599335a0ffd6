/*
 * Checks how an `environment.json` descriptor limits tool management. The `provider` helper writes
 * optional JSON into a fresh temporary directory, reads it through `EnvironmentDescriptorSource`
 * and `EnvironmentDescriptorProviderImpl`, runs a check, and deletes the directory. The last test
 * runs a whole `ToolsApp` over a temporary home that holds the descriptor in its `system` folder,
 * a tool in the location the descriptor names, and a feed file. It then follows the tool from the
 * startup scan into the tool manager's model.
 */
package com.jetbrains.toolbox.environment

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.RemoteApplications
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.settings.updateInternalSettings
import com.jetbrains.toolbox.tools.LocalToolStateManager
import com.jetbrains.toolbox.tools.ToolsApp
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.provider.DetectedToolUpdate
import com.jetbrains.toolbox.tools.provider.LocalToolProvider
import java.nio.file.Files
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.io.path.createTempDirectory
import kotlin.io.path.deleteRecursively
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import okio.FileSystem
import okio.Path.Companion.toOkioPath

class EnvironmentDescriptorTest {
    @OptIn(kotlin.io.path.ExperimentalPathApi::class)
    private fun provider(json: String?, check: (EnvironmentDescriptorProvider) -> Unit) {
        val dir = createTempDirectory()
        val file = dir.resolve("environment.json")
        // A null `json` leaves the file absent, which covers the missing-file case.
        json?.let { file.writeText(it) }
        try {
            check(EnvironmentDescriptorProviderImpl(EnvironmentDescriptorSource(file.toOkioPath(), FileSystem.SYSTEM)))
        } finally {
            // The directory is removed even when the check throws.
            dir.deleteRecursively()
        }
    }

    @Test
    fun `the file denies what it names and keeps the defaults for the rest`() = provider(
        """{ "tools": { "allowInstallation": false, "allowLogCollection": false,
             "disallowed": [ { "type": "IDEA-U", "builds": ["241.1"] } ],
             "location": [ { "path": "/opt/tools", "levels": 2 } ] } }"""
    ) {
        // Only installation is named as false; update and uninstallation, not named, keep their
        // default of true.
        assertFalse(it.isToolInstallationAllowed())
        assertTrue(it.isToolUpdateAllowed())
        assertTrue(it.isToolUninstallationAllowed())
        val tools = it.descriptor.value.tools
        assertFalse(tools.allowLogCollection)
        assertEquals(ApplicationType("IDEA-U"), tools.disallowed.single().type)
        // `allowed` does not appear in the file and stays null rather than becoming an empty list.
        assertNull(tools.allowed)
        assertEquals(2, tools.location.single().levels)
        // `allowPortForwarding` sits outside `tools`, and the file's silence leaves it at its
        // default of true.
        assertTrue(it.descriptor.value.allowPortForwarding)
    }

    @Test
    fun `a missing or broken file allows everything`() {
        provider(null) { assertTrue(it.isToolInstallationAllowed()) }
        // Unparsable JSON falls back to the same defaults as a missing file: everything allowed
        // and nothing disallowed.
        provider("{ not json") { assertTrue(it.isToolUpdateAllowed() && it.descriptor.value.tools.disallowed.isEmpty()) }
    }

    @Test
    fun `the app's environment file denies installs, and a tool in its location joins once the feed names the tool`() {
        val home = Files.createTempDirectory("env").toOkioPath()
        val fs = FileSystem.SYSTEM
        fs.createDirectories(home / "served")
        fs.createDirectories(home / "system")
        // The location names `home/opt` with `levels` 1, so `home/opt/tool` lies one level below
        // it.
        fs.write(home / "system/environment.json") {
            writeUtf8("""{ "tools": { "allowInstallation": false, "location": [ { "path": "${home / "opt"}", "levels": 1 } ] } }""")
        }
        fs.createDirectories(home / "opt/tool")
        // The product code `TL` and build `2.0.3` are repeated by the feed entry below
        // (`product_code` and `build`), which is how the detected tool and the feed's tool line
        // up.
        fs.write(home / "opt/tool/product-info.json") {
            writeUtf8("""{"name":"Tool","version":"2.0","buildNumber":"2.0.3","productCode":"TL","launch":[{"launcherPath":"bin/tool.sh"}]}""")
        }
        ToolsApp(home / "served", home).use { app ->
            val feed = home / "tools.feed"
            fs.write(feed) {
                writeUtf8("""{"feed_generation_time":"2026-01-01T00:00:00Z","entries":[{"application_id":"Tool","name":"Tool","version":"2.0","build":"2.0.3",
                    "quality":{"name":"release","order_value":10000},"major_version":{"name":"2","order_value":2},"intellij_platform":{"product_code":"TL"},
                    "package":{"os":"linux","type":"tar.gz","url":"http://127.0.0.1:${app.port}/tool.tar.gz","size":1,"strip_directories":1,"command":"bin/tool.sh"}}]}""")
            }
            runBlocking {
                // The start's scan finds the tool before any feed names it.
                val scanned = async(start = CoroutineStart.UNDISPATCHED) { app.koin.get<LocalToolProvider>().update.first { it is DetectedToolUpdate.Changed } }
                // Getting `ToolManager` from Koin builds it, and with it the startup scan that the
                // collector above waits for.
                app.koin.get<ToolManager>()
                withTimeout(30.seconds) { scanned.await() }
                delay(1.seconds)
                // The feed source is switched to `FILE` at the written path, and
                // `updateRemoteFeed(null)` then loads the feed from it.
                app.koin.get<SettingsManager>().updateInternalSettings { it.copy(toolFeedSource = ToolFeedSource.FILE, toolFeedFilePath = feed.toString()) }
                app.koin.get<RemoteApplications>().updateRemoteFeed(null)
                // The wait skips the model's app entry (`WellKnownChannelId.Toolbox`) and expects
                // exactly one other tool, installed where the scan found it.
                val found = withTimeout(30.seconds) { app.koin.get<ToolManager>().model.first { it.isNotEmpty() && WellKnownChannelId.Toolbox !in it } }.values.single()
                assertEquals(home / "opt/tool", found.channel.installationDirectory)
                // Although the feed names the tool, the available list is empty while the
                // descriptor denies installation.
                assertEquals(emptyList(), app.koin.get<LocalToolStateManager>().getAvailableToolsList().value.tools)
            }
        }
    }
}
