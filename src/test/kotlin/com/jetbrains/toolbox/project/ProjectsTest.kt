/*
 * Exercises project discovery and listing against files written into a temporary home. Covered are
 * the IntelliJ scanner reading recentProjects.xml, the Fleet scanner reading its recent ships
 * file, and the project manager merging detector output through updaters and launchers. It also
 * covers the project list view model, whose favourite and hidden marks persist through settings.
 * Collaborators outside the path under test are absent stubs, wrapped by objects that override
 * only the members the path uses. Each test writes its fixture files first, then scans or builds
 * the manager and waits on its state flow.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.keychain.selectBackend
import com.jetbrains.toolbox.accounts.keychain.KeychainImpl
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.project.RemoteProjectStatusAggregator
import com.jetbrains.toolbox.i18n.gettext.Gettext
import com.jetbrains.toolbox.project.devcontainers.DevcontainersManager
import com.jetbrains.toolbox.settings.SettingsManagerImpl
import com.jetbrains.toolbox.settings.SettingsStorage
import com.jetbrains.toolbox.settings.StorageManagerImpl
import com.jetbrains.toolbox.tools.ProjectStatus
import com.jetbrains.toolbox.tools.absent
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModelImpl
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncher
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.project.fleet.FleetProjectScanner
import com.jetbrains.toolbox.project.fleet.FleetSource
import com.jetbrains.toolbox.project.intellij.IntelliJProjectScanner
import com.jetbrains.toolbox.project.intellij.RecentProjectsTool
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.ToolLaunchManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.model.UpdateFilter
import java.nio.file.Files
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
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Instant
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath

class ProjectsTest {
    private val fs = FileSystem.SYSTEM
    private val home = Files.createTempDirectory("projects").toOkioPath()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val ide = ApplicationType("IDE")
    private val channelId = ChannelId("ide-channel")

    @AfterTest
    fun stop() = scope.cancel()

    private fun write(path: Path, text: String) {
        // Every fixture path lies under home, so parent is never null here.
        fs.createDirectories(path.parent!!)
        fs.write(path) { writeUtf8(text) }
    }

    /**
     * One additionalInfo entry per path, with its open timestamp in epoch milliseconds; the paths
     * go into the XML unescaped.
     */
    private fun recentProjectsXml(vararg projects: Pair<Path, Long>) = """
        <application><component name="RecentProjectsManager">
          <option name="additionalInfo"><map>
          ${projects.joinToString("\n") { (path, opened) -> """
            <entry key="$path"><value><RecentProjectMetaInfo>
              <option name="projectOpenTimestamp" value="$opened" />
            </RecentProjectMetaInfo></value></entry>""" }}
          </map></option>
        </component></application>
    """.trimIndent()

    /**
     * Scans with the Linux layout; image conversion returns null, so no project gets an icon.
     */
    private val scanner = IntelliJProjectScanner(
        absent<IntellijDirectoriesPathResolver>(),
        object : ImageManager by absent<ImageManager>() {
            override suspend fun convert(imagePath: Path, pin: Boolean) = null
        },
        fs,
        OS.Type.Linux,
    )

    @Test
    fun `an IDE's recent projects are listed, a missing one marked, and opening one launches the IDE with its path`() = runBlocking {
        val app = home / "work" / "app"
        val gone = home / "work" / "gone"
        // The .idea/.name file gives the display name; the trailing newline must not reach the
        // name.
        write(app / ".idea" / ".name", "My App\n")
        val recentProjects = home / "config" / "options" / "recentProjects.xml"
        // The gone folder is never created, so the existence check marks it deleted.
        write(recentProjects, recentProjectsXml(app to 1_700_000_000_000, gone to 1_600_000_000_000))

        val installed = InstalledTool(
            ide, "IDE", null, versionName = "2024.1", majorVersion = null, buildNumber = BuildNumber("241.1"),
            ordinalBuildNumber = null, launchCommandDefault = null, supportsRemoteDevelopment = null, javaPath = null,
            propertiesDetected = true,
        )
        val channel = Channel(updateFilter = UpdateFilter(), installationDirectory = home / "ide")
        val toolManager = object : ToolManager by absent<ToolManager>() {
            // One idle channel holding the installed IDE, from which the launch-method updater
            // builds the project's launch method.
            override val model: StateFlow<Map<ChannelId, ChannelState>> =
                MutableStateFlow(mapOf(channelId to ChannelState.Idle(channel, installed, ChangeOptions.noChanges)))
        }
        // Completed by the first launch with its channel, tool id and project id.
        val launched = CompletableDeferred<Triple<ChannelId, String, String?>>()
        val launchManager = object : ToolLaunchManager by absent<ToolLaunchManager>() {
            override fun launchTool(
                channelId: ChannelId, toolId: String, projectId: String?, arguments: List<String>?,
                wait: Boolean, runAsMode: com.jetbrains.toolbox.interop.RunAsMode?, runInSplitMode: Boolean?,
            ): Deferred<Unit> {
                launched.complete(Triple(channelId, toolId, projectId))
                return CompletableDeferred(Unit)
            }
        }
        // The installed-tool entry ties every project in this file to the IDE on channelId.
        val detected = scanner.detectProjectsFromFile(recentProjects, listOf(RecentProjectsTool.Installed(ide, channelId)))
        val detector = object : ProjectDetector {
            override val state = MutableStateFlow(detected)
        }
        val availableTools = MutableStateFlow(AvailableTools.empty)
        val manager = ProjectManagerImpl(
            listOf(detector),
            listOf(
                ProjectExistenceCheckUpdater(fs, scope),
                InstalledToolLaunchMethodUpdater(toolManager, availableTools, absent<SettingsManager>(), scope),
            ),
            listOf(LocalProjectLauncher(launchManager, toolManager, availableTools, fs)),
            ProjectRefreshTriggerImpl(),
        )

        // Updaters run on the scope, so the test waits until both projects have launch methods
        // before reading the model.
        val model = withTimeout(10.seconds) { manager.state.first { it.launchMethodsForProjects.size == 2 } }
        val byPath = model.projects.associateBy { (it as FileSystemProject).directory }
        assertEquals(setOf(app, gone), byPath.keys)
        val project = byPath.getValue(app) as FileSystemProject
        assertEquals("My App", project.name)
        // The last-modified time is the projectOpenTimestamp, in milliseconds, of the project's
        // entry.
        assertEquals(Instant.fromEpochMilliseconds(1_700_000_000_000), project.lastModified)
        assertEquals(false, project.deleted)
        assertEquals(true, (byPath.getValue(gone) as FileSystemProject).deleted)

        val method = model.sortedLaunchMethods(project.id).first()
        assertEquals(channelId, (method as InstalledToolOpenProject).channelId)
        manager.launch(project, method)
        // The launcher passes the project folder's path as the project id.
        assertEquals(Triple(channelId, "IDE", app.toString()), launched.await())
    }

    @Test
    fun `recent-projects parsing keeps hidden paths out of the timestamps, takes plain recent paths, and drops what has no time`() = runBlocking {
        val timed = home / "timed"
        val listed = home / "listed"
        val file = home / "listed.sln"
        write(timed / "x", "")
        // The workspace file is what gives this folder, listed only under recentPaths, a time.
        write(listed / ".idea" / "workspace.xml", "<project/>")
        // A plain file in recentPaths, to check that a file path is accepted as a project.
        write(file, "")
        val recentProjects = home / "options" / "recentProjects.xml"
        write(recentProjects, """
            <application><component name="RecentProjectsManager">
              <option name="additionalInfo"><map>
                <entry key="$timed"><value><RecentProjectMetaInfo hidden="true">
                  <option name="projectOpenTimestamp" value="5" /></RecentProjectMetaInfo></value></entry>
              </map></option>
              <option name="recentPaths"><list>
                <option value="$listed" /><option value="$file" /><option value="$timed" />
              </list></option>
            </component></application>
        """.trimIndent())

        val found = scanner.detectProjectsFromFile(recentProjects, listOf(RecentProjectsTool.Available(ide, "2024.1")))
            .associate { (it.project as FileSystemProject).directory to it }
        // The hidden entry has no timestamp and a folder without .idea/workspace.xml has no time: dropped.
        assertEquals(setOf(listed, file), found.keys)
        assertEquals("listed", found.getValue(listed).project.name)
        // The file's project name drops its extension, so listed.sln is named listed.
        assertEquals("listed", found.getValue(file).project.name)
        // An available-tool source records the project's time, the IDE type, the file it came from
        // and the IDE version.
        assertEquals(
            setOf(AvailableToolProjectSource((found.getValue(listed).project as FileSystemProject).lastModified, ide, recentProjects, "2024.1")),
            found.getValue(listed).source,
        )
    }

    @Test
    fun `the editor's recent ships give one project a folder, from a path or a file URI, for each editor that can open it`() {
        val saved = System.getProperty("user.home")
        // The scanner is created after the home changes, so its recentShips path lies in the
        // temporary home; finally restores the property.
        System.setProperty("user.home", home.toString())
        try {
            val scanner = FleetProjectScanner(fs)
            val sources = listOf(FleetSource(channelId, "1.30"), FleetSource(null, "1.31"))
            // With no recent ships file yet, scanning gives nothing rather than failing.
            assertEquals(emptySet(), scanner.scanSources(sources))
            val one = home / "one"
            val two = home / "two"
            // Ship a has a plain path plus a name and time, ship b a file URI and no meta, and
            // ship c only blank parameters.
            write(scanner.recentShips, """
                {"ships": {
                  "a": {"shipType": "workspace", "shipParams": "$one", "shipState": {}, "meta": {"name": "First", "lastOpened": "1000"}},
                  "b": {"shipType": "workspace", "shipParams": "${two.toNioPath().toUri()}", "shipState": {"workspaceId": "w"}, "meta": {}},
                  "c": {"shipType": "workspace", "shipParams": " ", "shipState": {}, "meta": {}}
                }}
            """.trimIndent())
            // Ship b has no lastOpened, so its time is the ships file's modification time.
            val fileTime = Instant.fromEpochMilliseconds(fs.metadata(scanner.recentShips).lastModifiedAtMillis!!)

            val found = scanner.scanSources(sources).associateBy { (it.project as FileSystemProject).directory }
            // The blank-parameter ship gives no project.
            assertEquals(setOf(one, two), found.keys)
            assertEquals("First", found.getValue(one).project.name)
            // Even when read from a URI, the id is the folder's path string and the name falls
            // back to the folder name.
            assertEquals(ProjectId(two.toString()), found.getValue(two).project.id)
            assertEquals("two", found.getValue(two).project.name)
            assertEquals(fileTime, (found.getValue(two).project as FileSystemProject).lastModified)
            val opened = Instant.fromEpochMilliseconds(1000)
            // Each source gives one entry: one with a channel becomes an installed-tool source,
            // one without becomes an available-tool source with its version.
            assertEquals(
                setOf(
                    InstalledToolProjectSource(opened, WellKnownApplications.fleet, scanner.recentShips, channelId),
                    AvailableToolProjectSource(opened, WellKnownApplications.fleet, scanner.recentShips, "1.31"),
                ),
                found.getValue(one).source,
            )
            assertTrue(scanner.scanSources(emptyList()).isEmpty())

            // A truncated JSON file gives an empty result, not an exception.
            write(scanner.recentShips, "{\"ships\": ")
            assertEquals(emptySet(), scanner.scanSources(sources))
        } finally {
            System.setProperty("user.home", saved)
        }
    }

    @Test
    fun `a recent ship whose folder URI can't be read is skipped and the other ships still give their projects`() {
        val saved = System.getProperty("user.home")
        System.setProperty("user.home", home.toString())
        try {
            val scanner = FleetProjectScanner(fs)
            write(scanner.recentShips, """
                {"ships": {
                  "a": {"shipType": "workspace", "shipParams": "file:/my work", "shipState": {}, "meta": {}},
                  "b": {"shipType": "workspace", "shipParams": "${home / "one"}", "shipState": {}, "meta": {}}
                }}
            """.trimIndent())
            val found = scanner.scanSources(listOf(FleetSource(null, "1.31")))
            assertEquals(setOf(home / "one"), found.map { (it.project as FileSystemProject).directory }.toSet())
        } finally {
            System.setProperty("user.home", saved)
        }
    }

    @Test
    fun `a project marked favourite is listed apart and a hidden one left out, both kept across a restart`() = runBlocking {
        val a = home / "work" / "a"
        val b = home / "work" / "b"
        write(a / "x", "")
        write(b / "x", "")
        val recentProjects = home / "config" / "options" / "recentProjects.xml"
        // a is newer than b, so a is listed first.
        write(recentProjects, recentProjectsXml(a to 2_000, b to 1_000))
        val detected = scanner.detectProjectsFromFile(recentProjects, listOf(RecentProjectsTool.Available(ide, "2024.1")))
        // No updaters or launchers, since this test only lists and marks projects.
        val manager = ProjectManagerImpl(listOf(object : ProjectDetector { override val state = MutableStateFlow(detected) }), emptyList(), emptyList(), ProjectRefreshTriggerImpl())
        // Each call builds a settings manager from the files in home, so a second call acts as a
        // restart that reads back what was persisted.
        fun start() = SettingsManagerImpl(
            SettingsStorage(home / SettingsStorage.FILE_NAME, fs),
            StorageManagerImpl(home / ".storage.json", isInstall = false, suppressOnboarding = false, fs, scope),
            KeychainImpl(selectBackend(home.toFile(), null), scope), scope,
        )
        fun projectList(settings: SettingsManager) = ProjectListViewModelImpl(
            DevEnvironmentId.Local, manager, absent(), absent(),
            object : RemoteProjectStatusAggregator by absent<RemoteProjectStatusAggregator>() {
                override val statusPerProject = MutableStateFlow(emptyMap<ProjectId, ProjectStatus?>())
            },
            settings, scope, absent(),
            object : DevcontainersManager { override val state = MutableStateFlow(DevcontainersManager.State.Initial) },
            object : SafeProjectLauncher by absent<SafeProjectLauncher>() { override val currentlyOpening = MutableStateFlow(emptyList<ProjectId>()) },
            MutableStateFlow(Gettext.fallback), isLocal = true,
        )
        // Waits until favourites and ordinary projects together number count, then returns the
        // names of each group.
        suspend fun shown(list: ProjectListViewModelImpl, count: Int) = withTimeout(10.seconds) {
            list.state.first { it.favoriteProjects.size + it.fileSystemProjects.size == count }
        }.let { state -> state.favoriteProjects.map { it.name } to state.fileSystemProjects.map { it.name } }

        val settings = start()
        val list = projectList(settings)
        assertEquals(emptyList<String>() to listOf("a", "b"), shown(list, 2))
        val ids = list.state.value.fileSystemProjects.associate { it.name to it.projectId }
        list.markFavorite(ids.getValue("b"), true)
        list.markHidden(ids.getValue("a"), true)
        // The favourite moves out of the ordinary list, and the hidden project is shown in neither
        // list.
        assertEquals(listOf("b") to emptyList<String>(), shown(list, 1))

        // Settings are written asynchronously, so the test waits until the file on disk matches
        // the in-memory settings before restarting.
        withTimeout(10.seconds) { while (SettingsStorage(home / SettingsStorage.FILE_NAME, fs).readSettings() != settings.settings.value) delay(100) }
        // A fresh settings manager and view model show the same marks, so both were restored from
        // disk.
        assertEquals(listOf("b") to emptyList<String>(), shown(projectList(start()), 1))
    }
}
