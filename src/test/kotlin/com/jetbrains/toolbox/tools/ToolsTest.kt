/*
 * Drives one tool, named Tool, through installing, updating, rolling back, patching, skipping,
 * uninstalling, launching and disk clean-up, using the services of a ToolsApp container. entry
 * builds each package: it writes a tool folder with writeTool and archives it with tar into the
 * served folder. serveFeed writes a feed of such entries under the home, points the internal
 * settings at it and, through refreshFeed, waits until AvailableToolProvider's state lists exactly
 * those builds. Tests then call ToolManager and use await to block until a channel in
 * ToolManager.model reaches the wanted ChannelState. Restart tests close app and assign a new
 * ToolsApp on the same home, which is why toolManager and available are getters; stop closes
 * whichever app is current.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.diskUsage.DiskUsageManager
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigDownloader
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.RemoteApplications
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.CertificateManagerImpl
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.UntrustedCertificateHandler
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.settings.updateInternalSettings
import com.jetbrains.toolbox.subscriptions.AutoUpdateToolsAppSettingSubscription
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.FailedUpdate
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.model.ToolUpdate
import com.jetbrains.toolbox.tools.model.isRunning
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import com.jetbrains.toolbox.tools.provider.ChannelFileHelper
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Files
import java.security.MessageDigest
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.Path
import okio.Path.Companion.toOkioPath

/**
 * Tools through the app's own modules: a feed file on this machine lists builds of a tool
 * whose packages the download stand-in serves.
 */
class ToolsTest {
    /**
     * Packages and patch files are written here and kept across restarts, since each new ToolsApp
     * is given the same folder.
     */
    private val served = Files.createTempDirectory("served").toOkioPath()
    /**
     * A var so that restart tests can replace it with a new container on the same home.
     */
    private var app = ToolsApp(served)
    private val tool = ApplicationType("Tool")
    /**
     * Getters rather than stored values, so after app is replaced they resolve from the new
     * container instead of the closed one.
     */
    private val toolManager get() = app.koin.get<ToolManager>()
    private val available get() = app.koin.get<AvailableToolProvider>().state

    @AfterTest
    fun stop() = app.close()

    /** What an installed tool holds: product-info.json, build.txt, a launcher and its java (a patch runs with it). */
    private fun writeTool(dir: Path, build: String) {
        // The empty jbr/bin/java file only has to exist. product-info.json takes as its version
        // the build without its last part, so 2.0.3 gives version 2.0, and build.txt holds TL-
        // followed by the build.
        app.fs.createDirectories(dir / "jbr/bin")
        app.fs.write(dir / "jbr/bin/java") {}
        app.fs.createDirectories(dir / "bin")
        app.fs.write(dir / "product-info.json") {
            writeUtf8("""{"name":"Tool","version":"${build.substringBeforeLast('.')}","buildNumber":"$build","productCode":"TL","launch":[{"launcherPath":"bin/tool.sh"}]}""")
        }
        app.fs.write(dir / "build.txt") { writeUtf8("TL-$build") }
        // The launcher sleeps 30 seconds, long enough for the process test to see it running
        // before it is shut down.
        app.fs.write(dir / "bin/tool.sh") { writeUtf8("#!/bin/sh\nexec sleep 30\n") }
        (dir / "bin/tool.sh").toFile().setExecutable(true)
    }

    /** The feed entry of a build whose tar.gz (one top folder) the stand-in serves. */
    private fun entry(build: String, checksum: String? = null): String {
        // A fresh folder for each call keeps the archive to the single top folder tool-<build>,
        // which strip_directories 1 drops when the package is unpacked.
        val root = Files.createTempDirectory("pack").toOkioPath()
        writeTool(root / "tool-$build", build)
        val archive = served / "tool-$build.tar.gz"
        // Runs the system tar; check fails the test if tar exits with anything but 0.
        check(ProcessBuilder("tar", "-czf", archive.toString(), "-C", root.toString(), "tool-$build").start().waitFor() == 0)
        val bytes = archive.toFile().readBytes()
        // Hex SHA-256 of the archive, two lowercase digits per byte; it goes into the feed unless
        // a checksum is passed in.
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        // The major version is the build up to its first dot: 2.0.3 gives 2, used both as the
        // major version's name and as its order value.
        val major = build.substringBefore('.')
        // The config directory is home/config/Tool plus the version, so 2.0.3 names
        // home/config/Tool2.0; the disk usage test relies on that folder belonging to the
        // installed version. The URL uses the app's port, and the command names the launcher that
        // writeTool made.
        return """{"application_id":"Tool","name":"Tool","version":"${build.substringBeforeLast('.')}","build":"$build",
            "quality":{"name":"release","order_value":10000},"major_version":{"name":"$major","order_value":$major},
            "intellij_platform":{"product_code":"TL","default_config_directories":{"idea.config.path":"${app.home}/config/Tool${build.substringBeforeLast('.')}"}},
            "package":{"os":"linux","type":"tar.gz","url":"http://127.0.0.1:${app.port}/tool-$build.tar.gz","size":${bytes.size},
            "checksums":[{"alg":"sha-256","value":"${checksum ?: sha}"}],"strip_directories":1,"command":"bin/tool.sh"}}"""
    }

    /** Writes the feed, points the settings at it and refreshes it as the refresher's first step does. */
    private fun serveFeed(vararg builds: String, wrongChecksum: String? = null): AvailableTools {
        // Only the build equal to wrongChecksum gets 64 zeros as its checksum; for the others
        // takeIf yields null and entry uses the real digest. The inner lambda names its parameter
        // _ so that it still refers to the outer build.
        val entries = builds.map { entry(it, checksum = "0".repeat(64).takeIf { _ -> it == wrongChecksum }) }
        val feed = app.home / "tools.feed"
        app.fs.write(feed) { writeUtf8("""{"feed_generation_time":"2026-01-01T00:00:00Z","entries":[${entries.joinToString(",")}]}""") }
        // Selecting the file source and its path makes the next updateRemoteFeed read the feed
        // from this file.
        app.koin.get<SettingsManager>().updateInternalSettings { it.copy(toolFeedSource = ToolFeedSource.FILE, toolFeedFilePath = feed.toString()) }
        // Returns the first AvailableTools whose builds of the tool match exactly.
        return refreshFeed(*builds)
    }

    /** Puts the package's own checksum in place of the wrong one in the feed, and refreshes it until the build has it. */
    private fun mendChecksum(build: String) {
        // Recomputes the digest from the served archive, then replaces every run of 64 zeros in
        // the feed with it.
        val sha = MessageDigest.getInstance("SHA-256").digest((served / "tool-$build.tar.gz").toFile().readBytes()).joinToString("") { "%02x".format(it) }
        val feed = app.home / "tools.feed"
        val mended = app.fs.read(feed) { readUtf8() }.replace("0".repeat(64), sha)
        app.fs.write(feed) { writeUtf8(mended) }
        runBlocking {
            app.koin.get<RemoteApplications>().updateRemoteFeed(null)
            // Waits for the refreshed state, not just for the call to return, because the build's
            // first checksum must show the new digest before a test goes on.
            withTimeout(10.seconds) { available.first { it[tool, BuildNumber(build)]?.build?.checksums?.first()?.value == sha } }
        }
    }

    /**
     * Refreshes the feed and waits up to 10 seconds until the set of build ids across all of the
     * tool's versions equals the given set. Order and duplicates don't matter, and a tool missing
     * from the state yields an empty set.
     */
    private fun refreshFeed(vararg builds: String) = runBlocking {
        app.koin.get<RemoteApplications>().updateRemoteFeed(null)
        withTimeout(10.seconds) {
            available.first { a -> a.tools[tool]?.versions.orEmpty().flatMap { v -> v.builds.map { it.id.toString() } }.toSet() == builds.toSet() }
        }
    }

    /**
     * Blocks until the channel's entry in the model is of type S and passes until, then returns
     * it. Reified S lets the as? cast check the type at runtime, and a channel missing from the
     * model gives null, so the wait goes on. After 30 seconds withTimeout throws and fails the
     * test.
     */
    private inline fun <reified S : ChannelState> await(id: ChannelId, crossinline until: (S) -> Boolean = { true }): S = runBlocking {
        withTimeout(30.seconds) { toolManager.model.first { (it[id] as? S)?.let(until) == true }[id] as S }
    }

    /**
     * Starts an install of a version name such as 2.0 and returns the new channel id with its
     * first Idle state.
     */
    private fun install(version: String) = toolManager.install(tool, version).let { it to await<ChannelState.Idle>(it) }

    @Test
    fun `the feed file that the settings name lists the tool with both versions, an entry that doesn't decode left out`() {
        // This first call only switches the settings to the feed file; the file is then replaced
        // below.
        serveFeed("1.0.1")
        // whats_new holds a string where an object is expected, so this entry fails to decode; it
        // sits between two good ones.
        val broken = """{"application_id":"Other","whats_new":"a text where an object belongs"}"""
        app.fs.write(app.home / "tools.feed") { writeUtf8("""{"feed_generation_time":"2026-01-01T00:00:00Z","entries":[${entry("1.0.1")},$broken,${entry("2.0.3")}]}""") }
        val tools = refreshFeed("1.0.1", "2.0.3")
        // Version names come from the entries' version field, which is the build without its last
        // part.
        assertEquals(setOf("1.0", "2.0"), tools.tools.getValue(tool).versions.map { it.version.name }.toSet())
    }

    @Test
    fun `an install downloads, checks and unpacks the package into the tool's folder, and a wrong checksum fails it`() {
        // Both builds are listed, but 3.0.1's entry carries a checksum that its package doesn't
        // match.
        serveFeed("2.0.3", "3.0.1", wrongChecksum = "3.0.1")
        val idle = install("2.0").second
        val dir = idle.channel.installationDirectory
        assertEquals(BuildNumber("2.0.3"), idle.tool.buildNumber)
        // Installs go straight under home/apps, as ToolsApp's init set.
        assertEquals(app.home / "apps", dir.parent)
        assertEquals("TL-2.0.3", app.fs.read(dir / "build.txt") { readUtf8() })
        assertTrue(app.fs.exists(dir / "bin/tool.sh"))

        val failed = toolManager.install(tool, "3.0")
        // Waits on the channel's own state flow, which shows InstallationUnsuccessful before the
        // channel leaves the model.
        val unsuccessful = runBlocking { withTimeout(30.seconds) { toolManager.state.getValue(failed).first { it is ChannelState.InstallationUnsuccessful } } }
        assertEquals(FailedUpdate.Reason.Failed.VerificationFailed.explanation, (unsuccessful as ChannelState.InstallationUnsuccessful).reason)
        // The failed channel ends, so that the tool is offered again.
        runBlocking { withTimeout(30.seconds) { toolManager.model.first { failed !in it } } }

        // The feed mended, the same package installs: it is downloaded again, not taken as unchanged.
        mendChecksum("3.0.1")
        // The same version as the failed install, and now the checksum matches.
        val retried = await<ChannelState.Idle>(toolManager.install(tool, "3.0"))
        // in the folder that the failed install had taken
        assertEquals(BuildNumber("3.0.1") to app.home / "apps/tool-2", retried.tool.buildNumber to retried.channel.installationDirectory)
    }

    @Test
    fun `signed in to an organisation, an install takes the package from the organisation's server`() = runBlocking<Unit> {
        // The organisation's server serves the packages beside its feed file; the feed's own URL leads nowhere.
        val port = ServerSocket(0).use { it.localPort }
        app.fs.write(served / "policy.json") { writeUtf8("{}") }
        // stubs.organization.main is given that port, the empty policy file and a feed path in the
        // served folder.
        stubs.organization.main(arrayOf(port.toString(), "$served/policy.json", "$served/org.feed"))
        val config = "https://localhost:$port/api/machine-config"
        // With prompts enabled, the first HTTPS request to the local server queues one
        // untrusted-certificate prompt. The getAsync call raises it, and single fails unless
        // exactly one prompt is pending before it is accepted.
        val certificates = app.koin.get<UntrustedCertificateHandler>().apply { certificatePromptsEnabled = true }
        app.koin.get<DownloadManager>().createSession().getAsync(config, 1_000_000)
        app.koin.get<CertificateManagerImpl>().acceptCertificate(certificates.pendingUntrustedCertificatePrompts.value.single().id, true)
        // The cast fails the test unless the download returns Success.
        val joined = EnterpriseMachineConfigDownloader(app.koin.get()).downloadMachineConfig(config) as EnterpriseMachineConfigDownloader.Result.Success
        app.koin.get<EnterpriseConfigManager>().acceptConfigFromLink(ToolboxEnterpriseMachineConfigSuggestion(joined.config))
        // Sign-in: the server's login page links back to the app with the code.
        val accounts = app.koin.get<ToolboxEnterpriseAccountProvider>()
        // Fetches the page at the login URL, takes the first href in it and hands that URI back to
        // the account provider, then waits until an account is active.
        val page = app.koin.get<DownloadManager>().createSession().getAsync(accounts.initiateLogin(joined.config), 100_000).second.decodeToString()
        accounts.handle(URI(Regex("href=\"([^\"]+)\"").find(page)!!.groupValues[1]))
        withTimeout(10.seconds) { accounts.activeAccount.first { it != null } }

        val feed = app.home / "tools.feed"
        // Because the install below still succeeds with this URL, the package must come from the
        // organisation's server.
        app.fs.write(feed) { writeUtf8("""{"feed_generation_time":"2026-01-01T00:00:00Z","entries":[${entry("2.0.3").replace(":${app.port}/", ":1/")}]}""") }
        app.koin.get<SettingsManager>().updateInternalSettings { it.copy(toolFeedSource = ToolFeedSource.FILE, toolFeedFilePath = feed.toString()) }
        refreshFeed("2.0.3")
        assertTrue(app.fs.exists(install("2.0").second.channel.installationDirectory / "bin/tool.sh"))
    }

    @Test
    fun `after a restart the installed tool is read back from its channel file, and a tool put in the tools folder is found, its build txt ending in a newline`() {
        serveFeed("2.0.3")
        val dir = install("2.0").second.channel.installationDirectory
        // A second tool folder made by hand, never installed through the manager.
        writeTool(app.home / "apps/by-hand", "2.0.1")
        app.fs.write(app.home / "apps/by-hand/build.txt") { writeUtf8("TL-2.0.1\n") } // as a text editor or echo writes it
        // The first container is closed before a second is built on the same home, as a restart
        // would do.
        app.close()

        app = ToolsApp(served, app.home)
        refreshFeed("2.0.3")
        // The app's own channel leaves once refreshed, its folder absent here.
        runBlocking {
            // Exactly two channels, the installed one and the hand-made one, both Idle; the
            // hand-made build reads as 2.0.1 despite the trailing newline in its build.txt.
            val tools = withTimeout(30.seconds) { toolManager.model.first { m -> m.size == 2 && m.values.all { it is ChannelState.Idle } } }.values
            assertEquals(mapOf(dir to "2.0.3", app.home / "apps/by-hand" to "2.0.1"), tools.associate { it.channel.installationDirectory to it.tool.buildNumber.toString() })
        }
    }

    @Test
    fun `a tool whose build changed on disk, as the app's self-update leaves it, is read back with that build`() {
        serveFeed("2.0.3")
        val (id, idle) = install("2.0")
        // The restart reads the channel's file, which the app writes as it takes the transition the model already shows.
        runBlocking { withTimeout(30.seconds) { while (id !in app.koin.get<ChannelFileHelper>().readAll()) delay(10) } }
        app.close()
        // Rewrites the installed folder as build 2.0.4 while no container is running.
        writeTool(idle.channel.installationDirectory, "2.0.4")

        app = ToolsApp(served, app.home)
        refreshFeed("2.0.3")
        // The feed still lists only 2.0.3, so 2.0.4 can come only from the files on disk.
        assertEquals(BuildNumber("2.0.4"), await<ChannelState.Idle>(id) { it.tool.buildNumber == BuildNumber("2.0.4") }.tool.buildNumber)
    }

    @Test
    fun `the app's own channel holds the running build, and a newer build of the app in the feed is downloaded and unpacked for a restart`() {
        // home/bin is OSIntegrationManager's installationPath; creating it keeps the app's own
        // channel.
        app.fs.createDirectories(app.home / "bin")
        val feed = app.home / "tools.feed"
        // The entry's quoted Tool values become Toolbox and its quality order 10000 becomes 0,
        // giving an entry for the app's own channel.
        app.fs.write(feed) { writeUtf8("""{"feed_generation_time":"2026-01-01T00:00:00Z","entries":[${entry("9.0.0.1").replace("\"Tool\"", "\"Toolbox\"").replace("10000", "0")}]}""") }
        app.koin.get<SettingsManager>().updateInternalSettings { it.copy(toolFeedSource = ToolFeedSource.FILE, toolFeedFilePath = feed.toString()) }
        runBlocking { app.koin.get<RemoteApplications>().updateRemoteFeed(null) }
        // The app's update settings install updates automatically.
        val pending = await<ChannelState.SelfUpdatePending>(WellKnownChannelId.Toolbox)
        // The channel still reports the running Build.buildNumber, while the pending build is
        // 9.0.0.1.
        assertEquals(listOf(Build.buildNumber, BuildNumber("9.0.0.1")), listOf(pending.tool.buildNumber, pending.build.build.id))
        assertEquals(app.home / "bin", pending.channel.installationDirectory)

        // Started again, the app's channel is in the folder it runs from, not in the one its channel file names.
        runBlocking { withTimeout(30.seconds) { while (WellKnownChannelId.Toolbox !in app.koin.get<ChannelFileHelper>().readAll()) delay(10) } }
        app.close()
        // The channel file is named after the channel id under home/data/channels; the folder it
        // stores is rewritten to home/old before the restart.
        val file = app.home / "data/channels/${WellKnownChannelId.Toolbox.value}.json"
        val moved = app.fs.read(file) { readUtf8() }.replace("${app.home}/bin", "${app.home}/old")
        app.fs.write(file) { writeUtf8(moved) }
        app = ToolsApp(served, app.home)
        // Any state will do, since only the folder is checked.
        assertEquals(app.home / "bin", await<ChannelState>(WellKnownChannelId.Toolbox).channel.installationDirectory)
    }

    @Test
    fun `an update offered by a newer feed installs the newer build, and an older build of other versions installs over it`() {
        // Builds in two major versions; the install takes 2.0.3.
        serveFeed("1.0.1", "2.0.3")
        val (id, _) = install("2.0")
        // A newer 2.x build appears while 1.0.1 stays listed.
        serveFeed("1.0.1", "2.1.5")
        await<ChannelState.Idle>(id) { it.changeOptions.update != null }
        toolManager.update(id)
        assertEquals(BuildNumber("2.1.5"), await<ChannelState.Idle>(id) { it.tool.buildNumber == BuildNumber("2.1.5") }.tool.buildNumber)

        // updateTo is given the 1.0.1 build from the current feed, a build of another version that
        // is older than the installed one.
        toolManager.updateTo(id, available.value[tool, BuildNumber("1.0.1")]!!)
        val older = await<ChannelState.Idle>(id) { it.tool.buildNumber == BuildNumber("1.0.1") }
        assertEquals("TL-1.0.1", app.fs.read(older.channel.installationDirectory / "build.txt") { readUtf8() })
    }

    @Test
    fun `an update keeps the old build aside, and a roll-back puts that build back without a download, leaves the newer one to a manual update and offers the build before it next`() {
        // One backup is kept, overriding ToolsApp's limit of 0.
        app.koin.get<SettingsManager>().updateSettings { it.copy(tools = it.tools.copy(backupLimit = 1)) }
        serveFeed("2.0.1")
        val (id, _) = install("2.0")
        // Each round serves only the next build, waits until it is offered, updates, then waits
        // until it is installed and a downgrade is offered; 2.0.1 and then 2.0.3 become the backup
        // in turn.
        for (build in listOf("2.0.3", "2.1.5")) {
            serveFeed(build)
            await<ChannelState.Idle>(id) { it.changeOptions.update != null }
            toolManager.update(id)
            await<ChannelState.Idle>(id) { it.tool.buildNumber == BuildNumber(build) && it.changeOptions.downgrade != null }
        }

        // With 2.0.3's package gone, the roll-back below can succeed only from the kept backup.
        app.fs.delete(served / "tool-2.0.3.tar.gz")
        // With updates installed automatically, the build rolled back from is offered only by hand.
        toolManager.changeChannelSettings(id) { it.copy(autoUpdate = true) }
        toolManager.downgrade(id)
        val rolledBack = await<ChannelState.Idle>(id) { it.tool.buildNumber == BuildNumber("2.0.3") && it.changeOptions.skippedUpdate != null }
        assertEquals("TL-2.0.3", app.fs.read(rolledBack.channel.installationDirectory / "build.txt") { readUtf8() })
        // No regular update is offered; 2.1.5 shows up only as the skipped update.
        assertEquals(listOf(null, BuildNumber("2.1.5")), listOf(rolledBack.changeOptions.update, rolledBack.changeOptions.skippedUpdate?.build?.build?.id))
        // The next roll-back goes to the build before, its backup gone, by download; before that one there is none,
        // and neither build left is updated to by itself.
        assertEquals(BuildNumber("2.0.1"), rolledBack.changeOptions.downgrade?.build?.build?.id)
        // 2.0.1's package is still served, so this roll-back downloads it.
        toolManager.downgrade(id)
        val first = await<ChannelState.Idle>(id) { it.tool.buildNumber == BuildNumber("2.0.1") }
        assertEquals(listOf(null, null), listOf(first.changeOptions.update, first.changeOptions.downgrade))
    }

    @Test
    fun `an update by a patch runs the patch on a copy of the tool, and a patch that failed its check downloads again`() {
        app.koin.get<SettingsManager>().updateSettings { it.copy(tools = it.tools.copy(backupLimit = 1)) }
        serveFeed("2.0.3")
        val (id, _) = install("2.0")
        // The patch is a shell script. With the install folder as $1, it replaces 2.0.3 with 2.0.5
        // in product-info.json and creates a file named patched, which shows that it ran.
        app.fs.write(served / "tool.patch") { writeUtf8("sed -i s/2.0.3/2.0.5/ \"$1/product-info.json\" && touch \"$1/patched\"\n") }
        val sha = MessageDigest.getInstance("SHA-256").digest((served / "tool.patch").toFile().readBytes()).joinToString("") { "%02x".format(it) }
        // Writes a feed with both full builds and one patch from 2.0.3 to 2.0.5 carrying the given
        // checksum. It then refreshes and waits until the channel offers a patch update with
        // exactly that checksum. The patch command runs /bin/sh with the patch file and the
        // install folder.
        fun offerPatch(checksum: String) = runBlocking {
            val patch = """{"application_id":"Tool","from_build":"2.0.3","to_build":"2.0.5","os":"linux","type":"intellij_patch","url":"http://127.0.0.1:${app.port}/tool.patch",
                "size":${app.fs.metadata(served / "tool.patch").size},"checksums":[{"alg":"sha-256","value":"$checksum"}],"command":["/bin/sh","%PATCH_FILE%","%INSTALL_DIRECTORY%"]}"""
            app.fs.write(app.home / "tools.feed") { writeUtf8("""{"feed_generation_time":"2026-01-01T00:00:00Z","entries":[${entry("2.0.3")},${entry("2.0.5")}],"patches":[$patch]}""") }
            app.koin.get<RemoteApplications>().updateRemoteFeed(null)
            await<ChannelState.Idle>(id) { (it.changeOptions.update as? ToolUpdate.Patches)?.patches?.patches?.single()?.checksums?.single()?.value == checksum }
        }
        // A patch that fails its check gives way to the whole package.
        offerPatch("0".repeat(64))
        toolManager.update(id)
        // The update still ends on 2.0.5, by way of the full package.
        await<ChannelState.Idle>(id) { it.tool.buildNumber == BuildNumber("2.0.5") }
        // Back to 2.0.3, so that the patch applies again.
        toolManager.updateTo(id, available.value[tool, BuildNumber("2.0.3")]!!)
        await<ChannelState.Idle>(id) { it.tool.buildNumber == BuildNumber("2.0.3") }

        // The feed mended, the same patch is downloaded again, not taken as unchanged, and applied.
        offerPatch(sha)
        toolManager.update(id)
        val patched = await<ChannelState.Idle>(id) { it.tool.buildNumber == BuildNumber("2.0.5") }
        // The marker file exists only if the patch script ran.
        assertTrue(app.fs.exists(patched.channel.installationDirectory / "patched"))
    }

    @Test
    fun `a skipped update is offered only as the skipped one, which still installs`() {
        serveFeed("2.0.3")
        val (id, _) = install("2.0")
        serveFeed("2.1.5")
        await<ChannelState.Idle>(id) { it.changeOptions.update != null }
        // Skips build 2.1.5 by its string.
        toolManager.skipUpdate(id, "2.1.5")
        await<ChannelState.Idle>(id) { it.changeOptions.update == null && it.changeOptions.skippedUpdate != null }
        // updateToSkipped installs the skipped build even though it is no longer offered as an
        // update.
        toolManager.updateToSkipped(id)
        await<ChannelState.Idle>(id) { it.tool.buildNumber == BuildNumber("2.1.5") }
    }

    @Test
    fun `updating all tools automatically switches each tool's automatic update and leaves the app's own to the app's setting`() {
        app.fs.createDirectories(app.home / "bin") // the app's own channel stays
        serveFeed("2.0.3")
        val (id, _) = install("2.0")
        val settings = app.koin.get<SettingsManager>()
        // The subscription runs in the app's scope on the Unconfined dispatcher, so it is
        // cancelled when the app closes; only its effects on the channels are observed.
        AutoUpdateToolsAppSettingSubscription(settings.settings, toolManager, CoroutineScope(app.scope.coroutineContext + Dispatchers.Unconfined))
        settings.updateSettings { it.copy(tools = it.tools.copy(updateAllAutomatically = true)) }
        // Turning the setting on switches the tool channel's autoUpdate on, and turning it off
        // switches it back.
        await<ChannelState.Idle>(id) { it.channel.autoUpdate }
        settings.updateSettings { it.copy(tools = it.tools.copy(updateAllAutomatically = false)) }
        await<ChannelState.Idle>(id) { !it.channel.autoUpdate }
        // A channel's requests run in turn: once this one is applied, the switch's is too.
        toolManager.changeChannelSettings(WellKnownChannelId.Toolbox) { it.copy(customName = "App") }
        // The app's own channel keeps autoUpdate true through both switches.
        assertTrue(await<ChannelState.Idle>(WellKnownChannelId.Toolbox) { it.channel.customName == "App" }.channel.autoUpdate)
    }

    @Test
    fun `an automatic update whose package fails its check is postponed, not downloaded again at once, and once the postponement ends a mended package installs`() {
        // Every tool updates automatically, and a failed update is postponed for 3 seconds.
        app.koin.get<SettingsManager>().updateSettings { it.copy(tools = it.tools.copy(updateAllAutomatically = true)) }
        app.koin.get<SettingsManager>().updateInternalSettings { it.copy(failedUpdatePostponeDuration = 3.seconds) }
        serveFeed("2.0.3")
        val (id, _) = install("2.0")
        // 2.1.5 arrives with a checksum that its package doesn't match, so the automatic update
        // fails.
        serveFeed("2.1.5", wrongChecksum = "2.1.5")
        // The failure is kept in the channel, as a skip is, and holds the update back.
        val postponed = await<ChannelState.Idle>(id) { it.channel.updateFilter.failedUpdate?.buildNumber == BuildNumber("2.1.5") }
        // The postponed update isn't applied automatically.
        assertFalse(postponed.changeOptions.isReadyToAutoApply)

        mendChecksum("2.1.5")
        // Once its checksum is mended, 2.1.5 installs with no manual update.
        await<ChannelState.Idle>(id) { it.tool.buildNumber == BuildNumber("2.1.5") }
        // The end of the postponement had passed by the time the install was seen.
        assertTrue(System.currentTimeMillis() >= postponed.channel.updateFilter.failedUpdate!!.shouldPostponeUntil!!.toEpochMilliseconds())
    }

    @Test
    fun `an uninstall removes the tool's folder and its channel`() {
        serveFeed("2.0.3")
        val (id, idle) = install("2.0")
        toolManager.uninstall(id)
        runBlocking { withTimeout(30.seconds) { toolManager.model.first { id !in it } } }
        assertFalse(app.fs.exists(idle.channel.installationDirectory))
        // No channel files remain; listOrNull gives null for a missing folder, which orEmpty turns
        // into an empty list.
        assertEquals(emptyList(), app.fs.listOrNull(app.home / "data/channels").orEmpty())
    }

    @Test
    fun `a launched tool's process is followed while it runs and leaves the list when it is shut down`() {
        serveFeed("2.0.3")
        val (id, _) = install("2.0")
        val processes = app.koin.get<ToolProcessManager>()
        runBlocking {
            // Launches the installed channel's tool, whose launcher sleeps, under the tool's name.
            val process = withTimeout(30.seconds) { processes.launchTool(id, tool.value) }
            withTimeout(30.seconds) { process.getState().first { it.isRunning } }
            // Exactly this process is listed for the channel.
            assertEquals(setOf(process), processes.getProcessesForChannel(id).value)
            process.shutdown(true)
            withTimeout(30.seconds) { process.getState().first { it == ToolProcessState.Terminated } }
            // The process leaves the manager's list once it has terminated.
            withTimeout(30.seconds) { processes.getProcesses().first { process !in it } }
        }
    }

    @Test
    fun `disk usage lists the download cache and another version's leftover folder, and cleaning them up removes them`() {
        serveFeed("2.0.3")
        val dir = install("2.0").second.channel.installationDirectory
        // A config folder for version 1.5, which isn't installed; Tool2.0 beside it is the config
        // folder the feed names for the installed 2.0.3.
        val leftover = app.home / "config/Tool1.5"
        app.fs.createDirectories(leftover)
        app.fs.createDirectories(app.home / "config/Tool2.0")
        leftover.toFile().setLastModified(1_000_000_000_000) // unchanged for years
        val diskUsage = app.koin.get<DiskUsageManager>()
        runBlocking {
            // Recomputes disk usage; the install's download left files in the cache, so its size
            // is above zero.
            diskUsage.update(true)
            assertTrue(diskUsage.state.value.downloadCache!!.size.bytes > 0)
            // Only the old folder counts as leftover; the installed version's config folder does
            // not.
            assertEquals(setOf(leftover), diskUsage.state.value.leftoverIDEDirectories.values.flatten().map { it.path }.toSet())

            diskUsage.cleanUpDownloadCache(true)
            diskUsage.cleanUpLeftoverDirectories()
        }
        // the HTTP cache's journal stays
        assertEquals(listOf("journal"), app.fs.list(app.koin.get<DownloadManager>().downloadDirectory).map { it.name })
        assertFalse(app.fs.exists(leftover))
        // Clean-up leaves the current version's config folder and the installed tool in place.
        assertTrue(app.fs.exists(app.home / "config/Tool2.0") && app.fs.exists(dir))
    }
}
