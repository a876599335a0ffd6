/*
 * Builds a Koin application from the real dot-desktop and shell modules and runs the Linux OS
 * integration against real files in a temporary folder and in the build's home. Objects built with
 * absent override only the members these paths touch. An install is replayed by calling every
 * registered ToolInstallConfigurator in priority order and then every ToolRefreshHandler. An
 * uninstall is replayed by calling every ToolUninstallHandler. The shell launcher follows the
 * model state flow the tool manager exposes, so tests assign model.value and poll the disk for the
 * result.
 */
package com.jetbrains.toolbox.integration

import com.jetbrains.keychain.selectBackend
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.accounts.keychain.KeychainImpl
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.dotDesktopFiles.DotDesktopFileChannelExtension
import com.jetbrains.toolbox.dotDesktopFiles.dotDesktopFilesModule
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.IntelliJProductCode
import com.jetbrains.toolbox.feed.IntelliJToolProperties
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.platform.image.ImageData
import com.jetbrains.toolbox.platform.image.ImageId
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.shell.ShellEnvironment
import com.jetbrains.toolbox.shell.ShellEnvironmentImpl
import com.jetbrains.toolbox.shell.shellModule
import com.jetbrains.toolbox.testSettingsManager
import com.jetbrains.toolbox.tools.absent
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstallConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.UpdateFilter
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import com.jetbrains.toolbox.tools.provider.LocalToolScanner
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Instant
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath
import org.koin.core.qualifier.named
import org.koin.dsl.koinApplication
import org.koin.dsl.module

/** The build points the user's home at a folder under target/, so the desktop's folders are the test's. */
class DesktopIntegrationTest {
    private val fs = FileSystem.SYSTEM
    private val dir = Files.createTempDirectory("desktop").toOkioPath()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val ide = ApplicationType("IDE")
    private val channelId = ChannelId("ide-channel")
    /**
     * Created up front because the PATH test writes .profile there before any component has run.
     */
    private val home = StandardPaths.home.also { fs.createDirectories(it) }
    /**
     * Shared with the tool manager below; the launcher test assigns it to announce an installed
     * channel and then withdraw it.
     */
    private val model = MutableStateFlow<Map<ChannelId, ChannelState>>(emptyMap())
    /**
     * The bytes that every ImageId resolves to, compared later with the icon file written for the
     * desktop entry.
     */
    private val icon = "<svg xmlns=\"http://www.w3.org/2000/svg\"/>".toByteArray()

    /**
     * Everything except model goes to absent.
     */
    private val toolManager = object : ToolManager by absent<ToolManager>() {
        override val model = this@DesktopIntegrationTest.model
    }

    /**
     * Each single is created on first get and the same instance is returned afterwards, so the
     * tests and the integration share one settings manager and one tool manager.
     */
    private val app = koinApplication {
        modules(dotDesktopFilesModule, shellModule, module {
            single<FileSystem> { fs }
            single { OS.Type.Linux }
            single<CoroutineScope> { scope }
            single { CommandLine(emptyArray()) }
            // As the core module (not yet built) makes it on Linux.
            single<OSIntegrationManager> {
                // The unnamed get() calls are filled by type from this module and the two loaded
                // ones; the two named calls select the definitions registered as updateIconCache
                // and updateMimeTypesCacheDb.
                OSIntegrationManagerLinux(
                    get(), get(), get(), dir / "toolbox.log", get(), get(), get(named("updateIconCache")), get(named("updateMimeTypesCacheDb")),
                )
            }
            // Everything comes from StandardPaths except the data location, which moves into the
            // temp folder where icons and scripts are checked later.
            single<WellKnownPaths> { object : WellKnownPaths by StandardPaths { override val toolboxDataLocation = dir / "data" } }
            // The desktop's helper programs are looked up in a folder of the test's, where xdg-mime notes its calls.
            single<ShellEnvironment> { ShellEnvironmentImpl((dir / "bin").toString(), os = OS.Type.Linux, fileSystem = fs, coroutineScope = scope) }
            single<SettingsManager> {
                // Settings and keychain files sit in the temp folder too.
                testSettingsManager(dir, KeychainImpl(selectBackend(dir.toFile(), null), scope), scope, fs)
            }
            single<ToolManager> { toolManager }
            single<ToolManagerProvider> { object : ToolManagerProvider { override val toolManager = this@DesktopIntegrationTest.toolManager } }
            single<AvailableToolProvider> {
                object : AvailableToolProvider by absent<AvailableToolProvider>() {
                    /**
                     * A single available tool with the same ApplicationType as the installed one,
                     * carrying IntelliJ properties with product code IU.
                     */
                    override val state = MutableStateFlow(AvailableTools(mapOf(ide to ToolWithVersions(
                        AvailableTool(ide, "IDE", intelliJProperties = IntelliJToolProperties(IntelliJProductCode("IU"), "ide", recentProjectsFilenames = emptySet(), showSingleProject = false)),
                        emptyList(), emptySet(),
                    )), false, Instant.DISTANT_PAST))
                }
            }
            single<ImageManager> {
                object : ImageManager by absent<ImageManager>() {
                    /**
                     * With no path on disk for any image, resolve's SVG bytes are the only icon
                     * source.
                     */
                    override fun getPathOrNull(imageId: ImageId) = null
                    override fun resolve(imageId: ImageId) = ImageData(icon, ImageData.Type.SVG)
                }
            }
            // scanTool finds nothing for any path.
            single<LocalToolScanner> { object : LocalToolScanner by absent<LocalToolScanner>() { override fun scanTool(path: Path) = null } }
        })
    }

    @AfterTest
    fun stop() {
        // Koin is closed first, then the scope its components launch into is cancelled.
        app.close()
        scope.cancel()
    }

    private fun read(path: Path) = fs.read(path) { readUtf8() }

    /**
     * Polls every 100 ms and throws TimeoutCancellationException after 15 s; it waits on effects
     * that coroutines in scope carry out.
     */
    private suspend fun awaitTrue(check: () -> Boolean) = withTimeout(15_000) { while (!check()) delay(100) }

    @Test
    fun `an installed tool gets its desktop file, icon and shell launcher with the scripts folder on PATH, uninstalling removes them, and autostart follows the setting`() = runBlocking {
        fs.createDirectories(dir / "bin")
        // A shell script that appends its arguments to xdg-mime.calls, so the test can read what
        // the integration asked of it.
        fs.write(dir / "bin" / "xdg-mime") { writeUtf8("#!/bin/sh\necho \"\$@\" >> '${dir / "xdg-mime.calls"}'\n") }
        (dir / "bin" / "xdg-mime").toFile().setExecutable(true)
        val koin = app.koin
        val installDir = dir / "apps" / "ide"
        fs.createDirectories(installDir / "bin")
        fs.write(installDir / "bin" / "ide.sh") { writeUtf8("#!/bin/sh\n") }
        // A var because each configurator and handler returns a new instance, and the next one
        // receives it.
        var instance = ToolInstance(
            Channel(updateFilter = UpdateFilter(), installationDirectory = installDir),
            InstalledTool(
                ide, "IDE", ImageId("ide-icon"), versionName = "2025.1", majorVersion = null, buildNumber = BuildNumber("251.1"),
                ordinalBuildNumber = null, launchCommandDefault = "bin/ide.sh".toPath(), supportsRemoteDevelopment = null,
                javaPath = null, propertiesDetected = true,
            ),
        )
        // After an install: the configurators, then the refresh handlers, as registered.
        for (configurator in koin.getAll<ToolConfigurator>().sortedBy { it.priority }) {
            // The cast assumes every registered ToolConfigurator is a ToolInstallConfigurator; any
            // other kind would fail the test here.
            instance = (configurator as ToolInstallConfigurator).configureAfterInstall(instance)
        }
        for (handler in koin.getAll<ToolRefreshHandler>()) instance = handler.onRefresh(instance)

        // The file name comes from the channel extension added during configuration, so exactly
        // one must be present.
        val fileName = instance.channel.extensions.filterIsInstance<DotDesktopFileChannelExtension>().single().dotDesktopFileName
        val desktopFile = StandardPaths.applicationsLocationFile / fileName
        // Key=value lines go into a map, split at the first '='; lines without '=', such as
        // section headers, are dropped.
        val entries = read(desktopFile).lines().filter { "=" in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
        assertEquals("IDE 2025.1", entries["Name"])
        // Exec is the quoted launch script under the install directory followed by %u.
        assertEquals("\"${installDir / "bin" / "ide.sh"}\" %u", entries["Exec"])
        val iconFile = entries.getValue("Icon").toPath()
        // The icon was written into the data folder redirected above.
        assertTrue(iconFile.toString().startsWith((dir / "data" / "dotDesktopIcons").toString()))
        assertTrue(icon.contentEquals(fs.read(iconFile) { readByteArray() }))

        // The shell launcher follows the tools model, in the default scripts folder that was put on PATH.
        model.value = mapOf(channelId to ChannelState.Idle(instance.channel, instance.tool, ChangeOptions.noChanges))
        // The script appears only after the model change is processed asynchronously, hence the
        // poll.
        val script = dir / "data" / "scripts" / "ide"
        awaitTrue { fs.exists(script) }
        // The script calls the launch script and passes all of its own arguments on.
        assertContains(read(script), "\"${installDir / "bin" / "ide.sh"}\" \"\$@\"")
        // The scripts folder was appended to PATH in ~/.profile.
        assertContains(read(home / ".profile"), "export PATH=\"\$PATH:${dir / "data" / "scripts"}\"")

        for (handler in koin.getAll<ToolUninstallHandler>()) handler.onUninstall(instance)
        // The handlers above remove the desktop file and icon at once, while the script goes only
        // after the model is cleared, so only its removal is polled.
        model.value = emptyMap()
        assertFalse(fs.exists(desktopFile))
        assertFalse(fs.exists(iconFile))
        awaitTrue { !fs.exists(script) }

        // Autostart: written from the settings (minimized, the app's URL scheme taken), removed when turned off.
        val settings = koin.get<SettingsManager>()
        // The cast is needed to reach onSettingsChange and applicationExecutable.
        val integration = koin.get<OSIntegrationManager>() as OSIntegrationManagerImpl
        val autostart = StandardPaths.configLocationFile / "autostart" / "jetbrains-toolbox.desktop"
        // Called directly; autostart is on in these settings at this point, since the entry gets
        // written.
        integration.onSettingsChange(settings)
        val autostartEntries = read(autostart)
        assertContains(autostartEntries, "Exec=\"${integration.applicationExecutable}\" --minimize")
        assertContains(autostartEntries, "MimeType=x-scheme-handler/jetbrains;")
        // The xdg-mime script recorded the call that makes this desktop file the default for the
        // scheme.
        assertContains(read(dir / "xdg-mime.calls"), "default jetbrains-toolbox.desktop x-scheme-handler/jetbrains")
        settings.updateSettings { it.copy(autostart = false) }
        // With autostart now false, the same call deletes the entry.
        integration.onSettingsChange(settings)
        assertFalse(fs.exists(autostart))
    }

    @Test
    fun `a profile that ends in the app's PATH line without a newline gets that line replaced, not a second block`() {
        // The file ends right after the PATH line, with no trailing newline.
        fs.write(home / ".profile") { writeUtf8("# Added by Toolbox App\nexport PATH=\"\$PATH:/old\"") }
        // addLocationToPath returns true here and rewrites the existing block in place.
        assertTrue(app.koin.get<OSIntegrationManager>().addLocationToPath(dir / "new"))
        // One block remains, with the old path replaced and still no trailing newline.
        assertEquals("# Added by Toolbox App\nexport PATH=\"\$PATH:${dir / "new"}\"", read(home / ".profile"))
    }

    @Test
    fun `a plain start goes on, --integrate-into-system writes the app's desktop file and autostart entry and ends, --uninstall removes them`() {
        val koin = app.koin
        val settings = koin.get<SettingsManager>()
        // Each call builds a fresh manager with only the command line changed and the file system,
        // scope and Koin components shared, so files written by one start are seen by the next.
        fun startWith(vararg arguments: String) = OSIntegrationManagerLinux(
            fs, CommandLine(arrayOf(*arguments)), scope, dir / "toolbox.log", koin.get(), koin.get(), koin.get(named("updateIconCache")), koin.get(named("updateMimeTypesCacheDb")),
        ).performStartupTasks(settings)
        val desktopFile = StandardPaths.applicationsLocationFile / "jetbrains-toolbox.desktop"
        val autostart = StandardPaths.configLocationFile / "autostart" / "jetbrains-toolbox.desktop"

        // Without arguments performStartupTasks returns false, and the app goes on starting.
        assertFalse(startWith())
        // The flag returns true once the desktop file and the autostart entry are written.
        assertTrue(startWith("--integrate-into-system"))
        assertContains(read(desktopFile), " %u")
        assertContains(read(autostart), " --minimize")
        // --uninstall also returns true, after deleting both files.
        assertTrue(startWith("--uninstall"))
        assertFalse(fs.exists(desktopFile))
        assertFalse(fs.exists(autostart))
    }
}
