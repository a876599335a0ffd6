/*
 * Runs a ToolsApp that serves the served directory over HTTP on app.port, as the package URLs
 * assume, and points it at a feed written to a local file. entry packs a small tool directory into
 * a tar.gz with the system tar command, hashes it, and returns a feed entry for that archive.
 * serveFeed writes a one-entry feed, switches the feed source to that file and waits until the
 * available tools list the build. The test installs 2.0.3, then serves 2.1.5 so an update is
 * offered. It opens the what's new view model for the installed build first, and then through the
 * screen the footer links to.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.RemoteApplications
import com.jetbrains.toolbox.i18n.gettext.Gettext
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.settings.updateInternalSettings
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.absent
import com.jetbrains.toolbox.tools.ToolsApp
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.gateway.ToolInstallationDialog
import com.jetbrains.toolbox.viewmodel.tools.impl.WhatsNewInInstalledToolViewModelImpl
import java.nio.file.Files
import java.security.MessageDigest
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.Path.Companion.toOkioPath

/**
 * What's new in an installed tool, as its pages open it: a feed on this machine lists builds of a
 * tool with their notes, and the older build is installed.
 */
class WhatsNewInInstalledToolTest {
    private val served = Files.createTempDirectory("served").toOkioPath()
    private val app = ToolsApp(served)
    private val tool = ApplicationType("Tool")

    @AfterTest
    fun stop() = app.close()

    private fun notes(build: String) = "<p>Notes of $build</p>"

    /** A feed entry with notes, whose package (product-info.json, build.txt, a launcher) the stand-in serves. */
    private fun entry(build: String): String {
        // A new temporary parent for each build holds one directory named tool. tar -C on that
        // parent therefore archives only tool/, the single top level that the entry's
        // strip_directories of 1 goes with.
        val dir = Files.createTempDirectory("pack").toOkioPath() / "tool"
        app.fs.createDirectories(dir / "bin")
        app.fs.write(dir / "product-info.json") {
            // The version is the build without its last dot-separated part: 2.0.3 gives 2.0, the
            // channel that install asks for below.
            writeUtf8("""{"name":"Tool","version":"${build.substringBeforeLast('.')}","buildNumber":"$build","productCode":"TL","launch":[{"launcherPath":"bin/tool.sh"}]}""")
        }
        app.fs.write(dir / "build.txt") { writeUtf8("TL-$build") }
        app.fs.write(dir / "bin/tool.sh") { writeUtf8("#!/bin/sh\n") }
        val archive = served / "tool-$build.tar.gz"
        // tar must exit with 0, or check throws before any entry refers to a missing or partial
        // archive.
        check(ProcessBuilder("tar", "-czf", archive.toString(), "-C", dir.parent.toString(), "tool").start().waitFor() == 0)
        val bytes = archive.toFile().readBytes()
        // SHA-256 of the archive in lowercase hex, two digits per byte, written into the entry's
        // checksums next to the byte size.
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        return """{"application_id":"Tool","name":"Tool","version":"${build.substringBeforeLast('.')}","build":"$build",
            "quality":{"name":"release","order_value":10000},"major_version":{"name":"2","order_value":2},
            "whats_new":{"full_html":"${notes(build)}"},"intellij_platform":{"product_code":"TL"},
            "package":{"os":"linux","type":"tar.gz","url":"http://127.0.0.1:${app.port}/tool-$build.tar.gz","size":${bytes.size},
            "checksums":[{"alg":"sha-256","value":"$sha"}],"strip_directories":1,"command":"bin/tool.sh"}}"""
    }

    private fun serveFeed(build: String) = runBlocking {
        val feed = app.home / "tools.feed"
        app.fs.write(feed) { writeUtf8("""{"feed_generation_time":"2026-01-01T00:00:00Z","entries":[${entry(build)}]}""") }
        // Switching the source to FILE, then asking for a refresh with updateRemoteFeed(null),
        // makes the app read the new feed. serveFeed returns once AvailableToolProvider lists this
        // tool at this build, or fails after 10 seconds.
        app.koin.get<SettingsManager>().updateInternalSettings { it.copy(toolFeedSource = ToolFeedSource.FILE, toolFeedFilePath = feed.toString()) }
        app.koin.get<RemoteApplications>().updateRemoteFeed(null)
        withTimeout(10.seconds) { app.koin.get<AvailableToolProvider>().state.first { it[tool, BuildNumber(build)] != null } }
    }

    @Test
    fun `the installed build's what's new links to the pending update's, which opens with that update's notes`() = runBlocking {
        val toolManager = app.koin.get<ToolManager>()
        serveFeed("2.0.3")
        // install returns the channel's id, which is used to watch the model until that channel is
        // Idle.
        val id = toolManager.install(tool, "2.0")
        withTimeout(30.seconds) { toolManager.model.first { it[id] is ChannelState.Idle } }
        serveFeed("2.1.5")
        withTimeout(30.seconds) { toolManager.model.first { it[id]?.changeOptions?.update != null } }

        val i18n = MutableStateFlow<I18n>(Gettext.fallback)
        // A screen's channel id and displayForUpdate take precedence when a screen is given;
        // otherwise the installed channel and the argument are used. The state is awaited until
        // its footer's whatsNewInTool carries an update.
        suspend fun whatsNew(screen: Screen.WhatsNewInInstalledTool?, displayForUpdate: Boolean) = WhatsNewInInstalledToolViewModelImpl.create(
            screen?.channelId ?: id, screen?.displayForUpdate ?: displayForUpdate, app.koin.get<ToolStateManager>(), app.koin.get<ToolSettingsManager>(),
            ToolInstallationDialog(absent(), absent(), i18n), i18n, app.scope,
        ).state.let { state -> withTimeout(30.seconds) { state.first { it?.footer?.whatsNewInTool?.update != null }!! } }

        val installed = whatsNew(null, displayForUpdate = false)
        val footer = installed.footer!!
        assertEquals(true, footer.displayWhatsNewLink)
        val screen = Screen.WhatsNewInInstalledTool.create(footer.whatsNewInTool, displayForUpdate = true, devEnvironmentId = null)
        assertEquals(BuildNumber("2.1.5"), screen.toolBuildNumber)
        // The same footer link made with displayForUpdate false gets a different id, so the
        // update's screen and the installed build's are told apart.
        assertNotEquals(Screen.WhatsNewInInstalledTool.create(footer.whatsNewInTool, displayForUpdate = false, devEnvironmentId = null).id, screen.id)

        val update = whatsNew(screen, displayForUpdate = true)
        assertEquals(notes("2.1.5"), update.whatsNew?.fullHtml)
        assertEquals(false, update.footer!!.displayWhatsNewLink)
    }
}
