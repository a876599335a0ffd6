/*
 * Runs a `ToolsApp`, points its tool feed at a file listing one build whose licence must be
 * accepted, and waits until the available tools include that application. It then builds the
 * protocol handler with a window manager that answers only `showWindow` and with its other
 * collaborators from `absent()`. The test passes if handling a launch link for that build returns
 * within 30 seconds, after the install has failed.
 */
package com.jetbrains.toolbox.fleet

import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.feed.RemoteApplications
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.settings.updateInternalSettings
import com.jetbrains.toolbox.tools.ToolsApp
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.absent
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import java.net.URI
import java.nio.file.Files
import kotlin.test.Test
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.Path.Companion.toOkioPath
import org.koin.core.qualifier.named

/** A workspace link waits for the install of the build it names. */
class WorkspaceLinkTest {
    @Test
    fun `a link whose build fails to install ends with its install and launches nothing`() = runBlocking {
        ToolsApp(Files.createTempDirectory("served").toOkioPath()).use { app ->
            // The feed lists the build with a licence agreement that nobody accepted, so its install fails.
            val feed = app.home / "tools.feed"
            app.fs.write(feed) {
                writeUtf8("""{"feed_generation_time":"2026-01-01T00:00:00Z","entries":[{"application_id":"Fleet","name":"Fleet","version":"1.0","build":"1.0.5","license_agreement":{"full_html":"<p>Terms</p>","is_required":true},
                    "quality":{"name":"release","order_value":10000},"major_version":{"name":"1","order_value":1},
                    "package":{"os":"linux","type":"tar.gz","url":"http://127.0.0.1:${app.port}/fleet.tar.gz","size":1,"checksums":[],"command":"bin/fleet"}}]}""")
            }
            // Setting the source to `FILE` with the feed's path, and then calling
            // `updateRemoteFeed(null)`, makes the app load its tools from the file just written.
            app.koin.get<SettingsManager>().updateInternalSettings { it.copy(toolFeedSource = ToolFeedSource.FILE, toolFeedFilePath = feed.toString()) }
            app.koin.get<RemoteApplications>().updateRemoteFeed(null)
            // Waiting for the application in `AvailableToolProvider` ensures that the build is
            // known before the link is handled.
            withTimeout(30.seconds) { app.koin.get<AvailableToolProvider>().state.first { WellKnownApplications.fleet in it.tools } }
            // Only `showWindow` is overridden, with a no-op; every other member is delegated to
            // `absent()`.
            val window = object : WindowManager by absent() { override suspend fun showWindow() = Unit }
            // Nothing is launched: the launcher and the workspaces are absent.
            val handler = FleetProtocolHandler(absent(), app.koin.get(named("fleetToolManager")), app.koin.get(), absent(), absent(), window, absent(), absent())

            // `version=1.0.5` matches the feed's `build`. If `handle` waited on an install that
            // never succeeds, this call would hit the timeout.
            withTimeout(30.seconds) { handler.handle(URI("jetbrains://fleet/launch?version=1.0.5")) }
        }
    }
}
