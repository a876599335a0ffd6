package com.jetbrains.toolbox.educational

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.educational.progress.EducationalProgressManager
import com.jetbrains.toolbox.educational.progress.EducationalWebsocketProgressClientFactory
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.IntelliJProductCode
import com.jetbrains.toolbox.feed.IntelliJToolProperties
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.i18n.gettext.Gettext
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.intellij.IntelliJToolExtension
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.plugins.IntelliJPluginDownloaderImpl
import com.jetbrains.toolbox.intellij.plugins.IntellijPluginInstallerImpl
import com.jetbrains.toolbox.intellij.plugins.IntellijPluginVersionDetector
import com.jetbrains.toolbox.intellij.plugins.ToolDisabledPluginsManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.httpServer.BuiltInServerImpl
import com.jetbrains.toolbox.network.httpServer.websocket.WebSocketHandshakeHandler
import com.jetbrains.toolbox.network.networkModule
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.updateInternalSettings
import com.jetbrains.toolbox.shell.ShellEnvironmentImpl
import com.jetbrains.toolbox.testMachineModule
import com.jetbrains.toolbox.testSettingsModule
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.absent
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessParameters
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.UpdateFilter
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.nio.file.Files
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Instant
import okio.Buffer
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import org.koin.dsl.koinApplication

class CourseLinkTest {
    private val fs = FileSystem.SYSTEM
    private val home = Files.createTempDirectory("course").toOkioPath()
    /**
     * SupervisorJob keeps one failed child from cancelling the others, and stop cancels the scope
     * after the container closes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * A catalog holding only the empty header entry, so no message has a translation; the !! fails
     * setup if loading returns null.
     */
    private val i18n = Gettext.load(Locale.ENGLISH, Buffer().writeUtf8("msgid \"\"\nmsgstr \"\"\n"))!!
    private val app = koinApplication { modules(networkModule, testMachineModule(home, scope, fs), testSettingsModule(home, scope, fs)) }

    @AfterTest
    fun stop() {
        app.close()
        scope.cancel()
    }

    @Test
    fun `a course link opens the course in an installed IDE with the learning plugin enabled, installs a missing one from the marketplace, and reports one it can't get`() = runBlocking {
        val ide = ApplicationType("IDE")
        val channelId = ChannelId("ide")
        val channel = Channel(updateFilter = UpdateFilter(), installationDirectory = home / "ide")
        // Build 241.1 meets the first link's minToolVersion of 241.
        val tool = InstalledTool(
            ide, "IDE", null, versionName = "2024.1", majorVersion = null, buildNumber = BuildNumber("241.1"),
            ordinalBuildNumber = null, launchCommandDefault = null, supportsRemoteDevelopment = null, javaPath = null,
            propertiesDetected = true, extensions = listOf(IntelliJToolExtension(null)),
        )
        val plugins = home / "plugins"
        // The version detector below reports an installed plugin of 2024.3 only for this folder.
        fs.createDirectories(plugins / "JetBrainsAcademy")
        // The marketplace (the stand-in that the internal setting names) serves the plugin's archive.
        val port = ServerSocket(0).use { it.localPort }
        val served = (home / "served").also { fs.createDirectories(it) }
        // The archive has a single entry, and after an install the test looks for that entry's
        // path under the plugins folder.
        ZipOutputStream((served / "com.jetbrains.edu.zip").toFile().outputStream()).use { it.putNextEntry(ZipEntry("JetBrainsAcademy/lib/edu.jar")) }
        stubs.marketplace.main(arrayOf(served.toString(), port.toString()))
        // The internal setting sends marketplace requests to the local server started just above.
        app.koin.get<SettingsManager>().updateInternalSettings { it.copy(pluginsSource = "http://127.0.0.1:$port") }
        // These available tools, listing the IDE with product code XX and no versions, are what
        // MarketplacePluginLoader is given.
        val available = AvailableTools(mapOf(ide to ToolWithVersions(
            AvailableTool(ide, "IDE", intelliJProperties = IntelliJToolProperties(IntelliJProductCode("XX"), "ide", recentProjectsFilenames = emptySet(), showSingleProject = false)),
            emptyList(), emptySet(),
        )), false, Instant.DISTANT_PAST)
        // Only state and reconfigure are overridden. state holds one Idle channel with the
        // installed tool, and reconfigure runs the given reconfigurator on the test's scope with
        // that channel and tool.
        val tools = object : ToolManager by absent<ToolManager>() {
            override val state: Map<ChannelId, StateFlow<State>> =
                mapOf(channelId to MutableStateFlow(ChannelState.Idle(channel, tool, ChangeOptions.noChanges)))
            override fun reconfigure(channelId: ChannelId, reconfigurator: ToolReconfigurator) {
                scope.launch { reconfigurator.reconfigure(ToolInstance(channel, tool)) }
            }
        }
        // saveDisabledPluginsIds replaces this list, so the assertions read whatever the installer
        // last saved.
        var disabled = listOf(JetBrainsAcademyPluginId, PluginId("other"))
        val directories = object : IntellijDirectoriesPathResolver by absent<IntellijDirectoriesPathResolver>() {
            override suspend fun resolvePluginsDirectoryPath(toolInstance: ToolInstance) = plugins
        }
        val pluginInstaller = JetBrainsAcademyPluginInstaller(
            fs,
            directories,
            object : ToolDisabledPluginsManager by absent<ToolDisabledPluginsManager>() {
                override suspend fun getDisabledPluginsIds(toolInstance: ToolInstance) = disabled
                override suspend fun saveDisabledPluginsIds(toolInstance: ToolInstance, pluginIds: List<PluginId>) {
                    disabled = pluginIds
                }
            },
            object : IntellijPluginVersionDetector {
                // Returns 2024.3 for the plugin folder created above and null for any other path,
                // so 2024.3 is the installed version that the links compare against.
                override fun detectPluginVersion(path: Path) = BuildNumber("2024.3").takeIf { path == plugins / "JetBrainsAcademy" }
            },
            IntellijPluginInstallerImpl(fs, directories),
            MarketplacePluginLoader(
                IntelliJPluginDownloaderImpl(app.koin.get<DownloadManager>(), ShellEnvironmentImpl(os = OS.Type.Linux, fileSystem = fs, coroutineScope = scope), fs, null),
                MutableStateFlow(available),
                app.koin.get(),
            ),
        )
        val processes = mutableListOf<List<String>>()
        // Records each launch's arguments instead of starting a process; the processes runner
        // throws if it is ever reached.
        val processLauncher = object : ProcessLauncher() {
            override val processes: ProcessRunner get() = throw UnsupportedOperationException()
            override fun launch(toolParameters: ToolParameters, processParameters: ProcessParameters): ProcessHandle? {
                processes += processParameters.arguments
                return null
            }
        }
        val launched = mutableListOf<Pair<ChannelId, List<String>?>>()
        val errors = mutableListOf<String>()
        // The educational tool manager gets an empty set of available tools alongside the
        // installed channel from tools.
        val handler = EducationalProtocolHandler(
            EducationalJBALoginManager(absent(), absent()),
            EducationalToolManager(tools, MutableStateFlow(AvailableTools.empty), scope),
            EducationalToolReconfiguratorFactory(pluginInstaller, processLauncher, object : ToolUninstaller by absent<ToolUninstaller>() {
                override suspend fun canUninstall(toolInstance: ToolInstance) = UninstallResult.Success
            }),
            EducationalProgressManager(),
            tools,
            object : ToolLauncher by absent<ToolLauncher>() {
                // Records the channel and arguments, then returns an already completed Deferred so
                // nothing waits on a real launch.
                override fun launchTool(
                    channelId: ChannelId, projectPath: String?, wait: Boolean,
                    runAs: com.jetbrains.toolbox.interop.RunAsMode?, launchArguments: List<String>?,
                ): Deferred<Unit> {
                    launched += channelId to launchArguments
                    return CompletableDeferred(Unit)
                }
            },
            object : StatisticsManager by absent<StatisticsManager>() {
                // Usage events go to events.log in the temp home.
                override val logger = FeatureUsageLogger((home / "events.log").toNioPath(), "session", "1", { false })
            },
            i18n,
            object : Notifications by absent<Notifications>() {
                override suspend fun showErrorMessage(message: String) {
                    errors += message
                }
            },
            object : WindowManager by absent<WindowManager>() {
                override suspend fun showWindow() {}
            },
            OS.Type.Linux,
        )

        // OTHER names no installed tool, but IDE does. Build 241.1 meets minToolVersion 241, and
        // the detected 2024.3 meets minPluginVersion 2024.2. The expected result: the IDE opens
        // the course, the plugin leaves the disabled list while other stays, installCoursePlugins
        // runs headless, and no error is shown.
        handler.handle(URI("jetbrains://educational/course?courseId=42&source=learn&tools=OTHER,IDE&minToolVersion=241&minPluginVersion=2024.2"))
        assertEquals<List<Pair<ChannelId, List<String>?>>>(listOf(channelId to listOf("openCourse", "--learn", "42")), launched)
        assertEquals(listOf(PluginId("other")), disabled)
        assertEquals(listOf(listOf("installCoursePlugins", "--learn", "42", "-Djava.awt.headless=true")), processes)
        assertEquals(emptyList(), errors)

        // The installed plugin is too old: the marketplace's replaces it.
        handler.handle(URI("jetbrains://educational/course?courseId=42&source=learn&tools=IDE&minPluginVersion=2025.1"))
        // 2025.1 is above the detected 2024.3. The launch count reaching 2 and the archive's entry
        // appearing under plugins show that the replacement went through.
        assertEquals(2, launched.size)
        assertTrue(fs.exists(plugins / "JetBrainsAcademy/lib/edu.jar"))

        // With the archive gone, the plugin can't be fetched, so the third link launches nothing
        // and shows exactly one error.
        fs.delete(served / "com.jetbrains.edu.zip")
        handler.handle(URI("jetbrains://educational/course?courseId=42&source=learn&tools=IDE&minPluginVersion=2025.1"))
        assertEquals(2, launched.size)
        assertEquals(1, errors.size)
    }

    @Test
    fun `a progress client that drops its connection without a close frame leaves its session`() = runBlocking {
        val progress = EducationalProgressManager()
        // The built-in server hands websocket handshakes to a client factory that registers
        // sessions in progress.
        val server = BuiltInServerImpl.start(listOf(WebSocketHandshakeHandler(EducationalWebsocketProgressClientFactory(progress))))
        // The listener ignores every event; the connection only needs to open with sessionId s1.
        val socket = HttpClient.newHttpClient().newWebSocketBuilder()
            .buildAsync(URI("ws://127.0.0.1:${server.port}/educationalProgress?sessionId=s1"), object : WebSocket.Listener {}).get()
        // Polls until the server has registered the session; withTimeout fails the test after 10
        // s.
        withTimeout(10.seconds) { while (progress.sessions.isEmpty()) delay(10) }
        // abort drops the connection at once without sending a close frame, which is the case
        // under test.
        socket.abort()
        // The session has to go away with no close handshake at all.
        withTimeout(10.seconds) { while (progress.sessions.isNotEmpty()) delay(10) }
    }
}
