package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.RemoteApplications
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.settings.updateInternalSettings
import com.jetbrains.toolbox.tools.model.ChannelState
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import okio.Path.Companion.toOkioPath

/** A tool placed by hand, whose build.txt a text editor wrote with a final newline. */
class BuildTxtTest {
    @Test
    fun `a tool whose build txt ends in a newline is matched to its feed build and offered the update`() = runBlocking {
        val home = Files.createTempDirectory("tools").toOkioPath()
        val dir = home / "apps/by-hand"
        FileSystem.SYSTEM.createDirectories(dir)
        FileSystem.SYSTEM.write(dir / "product-info.json") {
            writeUtf8("""{"name":"Tool","version":"1.0","buildNumber":"1.0.1","productCode":"TL","launch":[{"launcherPath":"bin/tool.sh"}]}""")
        }
        FileSystem.SYSTEM.write(dir / "build.txt") { writeUtf8("TL-1.0.1\n") }
        ToolsApp(Files.createTempDirectory("served").toOkioPath(), home).use { app ->
            val entries = listOf("1.0.1", "1.0.5").joinToString(",") {
                """{"application_id":"Tool","name":"Tool","version":"1.0","build":"$it","quality":{"name":"release","order_value":10000},
                "major_version":{"name":"1","order_value":1},"intellij_platform":{"product_code":"TL"},
                "package":{"os":"linux","type":"tar.gz","url":"http://127.0.0.1:${app.port}/tool-$it.tar.gz","size":1,"strip_directories":1,"command":"bin/tool.sh"}}"""
            }
            app.fs.write(home / "tools.feed") { writeUtf8("""{"feed_generation_time":"2026-01-01T00:00:00Z","entries":[$entries]}""") }
            app.koin.get<SettingsManager>().updateInternalSettings { it.copy(toolFeedSource = ToolFeedSource.FILE, toolFeedFilePath = (home / "tools.feed").toString()) }
            app.koin.get<RemoteApplications>().updateRemoteFeed(null)
            val idle = withTimeout(30.seconds) {
                app.koin.get<ToolManager>().model.first { m -> m.values.any { it is ChannelState.Idle && it.changeOptions.update != null } }
            }.values.single() as ChannelState.Idle
            assertEquals(BuildNumber("1.0.1"), idle.tool.buildNumber)
            assertEquals("1", idle.tool.majorVersion?.name)
            assertEquals(BuildNumber("1.0.5"), idle.changeOptions.update?.build?.build?.id)
        }
    }
}
