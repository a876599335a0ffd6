/*
 * Runs one install end to end through ToolsApp. It packs a small shell tool into a tar.gz in the
 * served directory and writes a one-entry feed whose URL points at app.port. Then it checks that a
 * launcher appears in the scripts folder named by the settings and that the launcher runs the
 * tool. The order matters: settings first, then the launcher manager is resolved, then the feed is
 * refreshed and awaited, then the install starts. Every wait is bounded by withTimeout.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.RemoteApplications
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.ShellScriptsSettings
import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.settings.updateInternalSettings
import com.jetbrains.toolbox.tools.ToolsApp
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import java.nio.file.Files
import java.security.MessageDigest
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.Path.Companion.toOkioPath

/**
 * A tool installed through the app's tool and shell modules gets its shell launcher script in the
 * scripts folder that the settings name.
 */
class ShellLaunchersTest {
    private val served = Files.createTempDirectory("served").toOkioPath()
    private val app = ToolsApp(served)
    private val tool = ApplicationType("Tool")

    @AfterTest
    fun stop() = app.close()

    @Test
    fun `installing a tool writes its shell launcher, which starts the tool's command`() = runBlocking {
        val pack = Files.createTempDirectory("pack").toOkioPath()
        app.fs.createDirectories(pack / "tool-1.0.1/bin")
        // The script prints "tool" followed by its arguments; the last assertion depends on that
        // output.
        app.fs.write(pack / "tool-1.0.1/bin/tool.sh") { writeUtf8("#!/bin/sh\necho tool \"$@\"\n") }
        (pack / "tool-1.0.1/bin/tool.sh").toFile().setExecutable(true)
        val archive = served / "tool-1.0.1.tar.gz"
        // With -C pack and the top folder tool-1.0.1, every entry sits under that folder, which
        // strip_directories 1 removes, leaving bin/tool.sh as the command; check fails if tar
        // exits non-zero.
        check(ProcessBuilder("tar", "-czf", archive.toString(), "-C", pack.toString(), "tool-1.0.1").start().waitFor() == 0)
        val bytes = archive.toFile().readBytes()
        // Lowercase hex with two digits per byte, the form written into the feed's sha-256
        // checksum next to the byte size.
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val feed = app.home / "tools.feed"
        app.fs.write(feed) {
            writeUtf8("""{"feed_generation_time":"2026-01-01T00:00:00Z","entries":[{"application_id":"Tool","name":"Tool","version":"1.0","build":"1.0.1",
                "quality":{"name":"release","order_value":10000},"major_version":{"name":"1","order_value":1},
                "intellij_platform":{"product_code":"TL","default_config_directories":{"idea.config.path":"${app.home}/config/Tool1.0"}},
                "package":{"os":"linux","type":"tar.gz","url":"http://127.0.0.1:${app.port}/tool-1.0.1.tar.gz","size":${bytes.size},
                "checksums":[{"alg":"sha-256","value":"$sha"}],"strip_directories":1,"command":"bin/tool.sh"}}]}""")
        }
        val scripts = app.home / "scripts"
        val settings = app.koin.get<SettingsManager>()
        // Launchers are enabled with the scripts folder before the launcher manager exists.
        settings.updateSettings { it.copy(shellScripts = ShellScriptsSettings(true, scripts.toString())) }
        settings.updateInternalSettings { it.copy(toolFeedSource = ToolFeedSource.FILE, toolFeedFilePath = feed.toString()) }
        // The result is unused; get creates the manager's singleton so it is running before the
        // install.
        app.koin.get<ShellLaunchersManagerImpl>()
        app.koin.get<RemoteApplications>().updateRemoteFeed(null)
        // The tool appearing in the provider's state shows the file feed was read.
        withTimeout(10.seconds) { app.koin.get<AvailableToolProvider>().state.first { tool in it.tools } }

        val toolManager = app.koin.get<ToolManager>()
        // The feed entry has version 1.0 and build 1.0.1; install asks by version.
        val id = toolManager.install(tool, "1.0")
        // The install is done when the channel's state becomes Idle; the cast gives its channel
        // and installation directory.
        val installed = withTimeout(30.seconds) { toolManager.model.first { it[id] is ChannelState.Idle }[id] as ChannelState.Idle }

        val launcher = scripts / "tool"
        // The launcher may be written after the state turns Idle, so its file is polled.
        withTimeout(10.seconds) { while (!app.fs.exists(launcher)) delay(100) }
        // The launcher holds the absolute path of tool.sh in the installation directory.
        assertTrue((installed.channel.installationDirectory / "bin/tool.sh").toString() in app.fs.read(launcher) { readUtf8() })
        val run = ProcessBuilder(launcher.toString(), "hello").start()
        // Output "tool hello" shows the launcher passes its arguments on to the command.
        assertTrue(run.inputStream.bufferedReader().readText().startsWith("tool hello"))
    }
}
