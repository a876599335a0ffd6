/*
 * Checks two link handlers. FleetProtocolHandler opens an editor link in the installed build named
 * by its version. JBClientProtocolHandler launches the client build that matches a host's join
 * link. Both run against a Tools fake whose model holds fixed idle channels and whose install only
 * records its arguments. Every other dependency comes from absent() and is overridden only where a
 * test needs to watch a call. Fakes record launches, error messages, opened URLs and installs in
 * lists or deferreds that the assertions read afterwards, and stop cancels the shared scope the
 * client manager launches work on.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.fleet.FleetManager
import com.jetbrains.toolbox.fleet.FleetProtocolHandler
import com.jetbrains.toolbox.fleet.FleetStatusManager
import com.jetbrains.toolbox.fleet.FleetToolCounterpartManager
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.i18n.gettext.Gettext
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.jbclient.enterprise.EnterpriseCodeWithMeSessionProvider
import com.jetbrains.toolbox.manager.NotificationManager
import com.jetbrains.toolbox.manager.ProgressNotification
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.absent
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessParameters
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.UpdateFilter
import java.net.URI
import java.nio.file.Files
import java.util.Base64
import java.util.Locale
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.Buffer
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath

class LinksTest {
    /**
     * Channel installation directories live under this temporary home, so launch commands resolve
     * below it.
     */
    private val home = Files.createTempDirectory("links").toOkioPath()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * A catalogue holding only the empty header entry, which gives the handlers a Gettext with no
     * translations.
     */
    private val i18n = Gettext.load(Locale.ENGLISH, Buffer().writeUtf8("msgid \"\"\nmsgstr \"\"\n"))!!

    @AfterTest
    fun stop() = scope.cancel()

    /**
     * Builds an idle channel for one installed build: directory home / dir, a launch command
     * bin/run.sh relative to it, and no pending changes.
     */
    private fun idle(toolId: ApplicationType, build: String, dir: String) = ChannelState.Idle(
        Channel(updateFilter = UpdateFilter(), installationDirectory = home / dir),
        InstalledTool(
            toolId, dir, null, versionName = build, majorVersion = null, buildNumber = BuildNumber(build),
            ordinalBuildNumber = null, launchCommandDefault = "bin/run.sh".toPath(), supportsRemoteDevelopment = null,
            javaPath = null, propertiesDetected = true,
        ),
        ChangeOptions.noChanges,
    )

    /**
     * Every ToolManager member not overridden here is delegated to absent.
     */
    private class Tools(channels: Map<ChannelId, ChannelState>, absent: ToolManager) : ToolManager by absent {
        val installs = mutableListOf<Triple<ApplicationType, BuildNumber, InstallSource>>()
        // The model and the per-channel state are fixed at construction, and nothing in these
        // tests changes them.
        override val model: StateFlow<Map<ChannelId, ChannelState>> = MutableStateFlow(channels)
        override val state: Map<ChannelId, StateFlow<State>> = channels.mapValues { MutableStateFlow(it.value) }
        override fun install(
            applicationType: ApplicationType, versionName: String, buildId: BuildNumber, source: InstallSource,
            installationDirectory: okio.Path?, preconceivedChannelId: ChannelId?, isUnmanaged: Boolean,
        ): ChannelId {
            // Records the request and returns a fixed id, so callers see ChannelId("new") for any
            // install.
            installs += Triple(applicationType, buildId, source)
            return ChannelId("new")
        }
    }

    @Test
    fun `an editor link opens the installed build, names a missing build, and sends to the web page when there is none`() = runBlocking {
        val fleetChannel = ChannelId("fleet")
        val launched = mutableListOf<Pair<ChannelId, String?>>()
        val errors = mutableListOf<String>()
        val opened = mutableListOf<String>()
        // Builds a fresh handler over the given channels. The recording lists are shared, so
        // counts accumulate across the three handle calls below.
        fun handler(channels: Map<ChannelId, ChannelState>): FleetProtocolHandler {
            val tools = Tools(channels, absent())
            val available = MutableStateFlow(AvailableTools.empty)
            return FleetProtocolHandler(
                object : ToolLauncher by absent<ToolLauncher>() {
                    override fun launchTool(
                        channelId: ChannelId, projectPath: String?, wait: Boolean,
                        runAs: com.jetbrains.toolbox.interop.RunAsMode?, launchArguments: List<String>?,
                    ): Deferred<Unit> {
                        launched += channelId to projectPath
                        return CompletableDeferred(Unit)
                    }
                },
                FleetToolCounterpartManager(tools, available),
                FleetManager(tools, available),
                object : FleetStatusManager by absent<FleetStatusManager>() {
                    override suspend fun openUri(uri: URI) = false
                },
                object : Notifications by absent<Notifications>() {
                    override suspend fun showErrorMessage(message: String) {
                        errors += message
                    }
                },
                object : WindowManager by absent<WindowManager>() {
                    override suspend fun showWindow() {}
                },
                object : UrlHandler by absent<UrlHandler>() {
                    override fun openUrl(url: String) {
                        opened += url
                    }
                },
                i18n,
            )
        }

        val installed = handler(mapOf(fleetChannel to idle(WellKnownApplications.fleet, "1.2.3", "fleet")))
        // The version in the query, 1.2.3, matches the installed build.
        val link = URI("jetbrains://fleet/open?version=1.2.3&workspace=w")
        assertEquals(true, installed.canHandle(link))
        installed.handle(link)
        // The launch goes to the fleet channel, with the whole link string as the project path.
        assertEquals<List<Pair<ChannelId, String?>>>(listOf(fleetChannel to link.toString()), launched)

        // Version 9.9 is not installed, so no launch follows and the single error message names
        // the missing version.
        installed.handle(URI("jetbrains://fleet/open?version=9.9"))
        assertEquals(1, launched.size)
        assertEquals(1, errors.size)
        assertEquals(true, "9.9" in errors.single())

        // With no channels at all, the handler opens one URL and still launches nothing.
        handler(emptyMap()).handle(URI("jetbrains://fleet/open?version=9.9"))
        assertEquals(1, opened.size)
        assertEquals(1, launched.size)
    }

    @Test
    fun `a join link launches the client of the host's build with the decoded link, and a missing client is installed`() = runBlocking {
        // The host's build is also the installed client channel's build, so no install is needed.
        val build = "241.15989.150"
        val clientChannel = ChannelId("client")
        val tools = Tools(mapOf(clientChannel to idle(WellKnownApplications.jetBrainsClient, build, "client")), absent())
        val launched = CompletableDeferred<Pair<ToolParameters, ProcessParameters>>()
        val processLauncher = object : ProcessLauncher() {
            // launch records the parameters and returns null; the process runner throws if it is
            // ever used.
            override val processes: ProcessRunner get() = throw UnsupportedOperationException()
            override fun launch(toolParameters: ToolParameters, processParameters: ProcessParameters): ProcessHandle? {
                launched.complete(toolParameters to processParameters)
                return null
            }
        }
        // absent() supplies the manager's second dependency; install below works only through
        // tools.
        val counterparts = IntelliJToolCounterpartManager(tools, absent())
        val notified = CompletableDeferred<Unit>()
        val handler = JBClientProtocolHandler(
            JBClientManagerImpl(tools, processLauncher, counterparts, scope),
            object : ToolStateManager by absent<ToolStateManager>() {
                override suspend fun getInstalledTool(channelId: ChannelId) = MutableStateFlow(null)
            },
            object : ToolSettingsManager by absent<ToolSettingsManager>() {
                override suspend fun getSettings(channelId: ChannelId) = MutableStateFlow(null)
            },
            EnterpriseCodeWithMeSessionProvider(absent(), absent(), absent(), absent(), absent()),
            object : WindowManager by absent<WindowManager>() {
                override suspend fun showWindow() {}
            },
            absent(),
            object : NotificationManager by absent<NotificationManager>() {
                override suspend fun showCWMProgressNotification(title: String, progress: Flow<ProgressNotification>, onCancelled: () -> Unit) {
                    notified.complete(Unit)
                }
            },
            MutableStateFlow(i18n),
            scope,
        )
        // The join link is Base64 URL-encoded into the query, which keeps its "#" and ":" from
        // being read as parts of the outer URI.
        val joinLink = "tcp://127.0.0.1:5990#jt=token"
        val encoded = Base64.getUrlEncoder().encodeToString(joinLink.toByteArray())
        handler.handle(URI("jetbrains://client/code-with-me/join?v=c1&build=$build&joinLink=$encoded"))

        // The launch happens on scope, so it is awaited with a timeout rather than checked right
        // after handle.
        val (tool, process) = withTimeout(10.seconds) { launched.await() }
        // The command is the channel directory joined with the build's launch command.
        assertEquals(home / "client" / "bin/run.sh", tool.command)
        // The process gets "thinClient" followed by the decoded join link.
        assertEquals(listOf("thinClient", joinLink), process.arguments)
        // The progress notification is also shown asynchronously, so it is awaited the same way.
        withTimeout(10.seconds) { notified.await() }
        assertEquals(emptyList(), tools.installs)

        // install returns whether a new install was started, plus the channel to use. The build
        // already present yields false and the existing channel. 242.1 yields true and the id from
        // the Tools fake, and is recorded as installed automatically.
        assertEquals(false to clientChannel, counterparts.install(ToolCounterpart.JBClient(BuildNumber(build))))
        assertEquals(true to ChannelId("new"), counterparts.install(ToolCounterpart.JBClient(BuildNumber("242.1"))))
        assertEquals(
            listOf(Triple(WellKnownApplications.jetBrainsClient, BuildNumber("242.1"), InstallSource.InstalledAutomatically)),
            tools.installs,
        )
    }
}
