/*
 * Tests RemoteProjectSource with two kinds of input: the JSON cache file alone, and a connected
 * environment whose agent supplies projects. The first test saves one environment entry through
 * RemoteProjectCache. It then builds a source on a second cache object over the same file, with a
 * manager that has no providers, and reads the results through RemoteProjectDetector and
 * RemoteToolLaunchMethodUpdater. The second test chains a manager, a provider and an environment,
 * each delegating everything else to absent(). It then sets the environment's rawInterfaces and
 * waits first for the source's projects flow and then for the cache file to hold the agent's
 * entry.
 */
package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.agentNetworkApi.projects.ProjectManipulationService
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.tools.absent
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.GatewayDialogHandlerImpl
import com.jetbrains.toolbox.gateway.GatewayUiDialogsHandler
import com.jetbrains.toolbox.gateway.project.model.CachedEnvironmentDto
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.project.fullRemoteProjectId
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Instant
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.io.TempDir

/**
 * Remote projects kept in the cache file show in the project list before their environment connects;
 * a connected environment's agent reports them.
 */
class RemoteProjectsTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `projects cached for an environment are detected as its remote projects, with their launch methods`() {
        // Provider ssh plus environment user@host:22 is the key that both the cache entry and the
        // project ids are built from.
        val environmentId = DevEnvironmentId(DevEnvironmentProviderId("ssh"), "user@host:22")
        val cache = RemoteProjectCache(dir.resolve("remote_projects.json").toOkioPath(), FileSystem.SYSTEM)
        // The list 0, 7 holds positions in the environment's launch method list, which has only
        // position 0.
        cache.save(
            mapOf(
                environmentId to CachedEnvironmentDto(
                    "ssh", "user@host:22",
                    listOf(CachedEnvironmentDto.Project("p1", "demo", "main", listOf("/home/user/demo"), null, null, Instant.fromEpochSeconds(1), listOf(0, 7))),
                    listOf(CachedEnvironmentDto.AvailableToolLaunchMethod("ide", com.jetbrains.toolbox.feed.ApplicationType("IDE"), "An IDE")),
                )
            )
        )
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            // A second cache object over the same file makes the source read what save wrote to
            // disk, rather than reuse the object that wrote it.
            val source = RemoteProjectSource(NoProviders, RemoteProjectCache(cache.file, FileSystem.SYSTEM), scope)

            // state.value is read without waiting, so the cached project must already be present
            // when the detector is built. single() fails unless exactly one project is detected.
            val detected = RemoteProjectDetector(source).state.value.single().project as RemoteProject
            // The expected id joins the provider and environment ids with a colon and adds the
            // cached project id p1.
            assertEquals(fullRemoteProjectId("ssh:user@host:22", "p1"), detected.id)
            assertEquals("demo", detected.name)
            assertEquals(listOf("/home/user/demo"), detected.paths)

            // The index 7 names no launch method of the environment and is dropped.
            val methods = RemoteToolLaunchMethodUpdater(source, scope).getProjectLaunchMethods(source.projects.value)
            // Index 0 gives the only launch method name, An IDE.
            assertEquals(listOf("An IDE"), methods.getValue(detected.id).map { (it.method as com.jetbrains.toolbox.project.RemoteAvailableToolLaunchMethod).name })
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun `a connected environment's projects come from its agent and are kept in the cache`() = runBlocking {
        val id = DevEnvironmentId(DevEnvironmentProviderId("ssh"), "user@host:22")
        // This project's id and path are the same string.
        val project = CachedEnvironmentDto.Project("/home/user/demo", "demo", "/home/user/demo", listOf("/home/user/demo"), null, null, Instant.fromEpochSeconds(0), emptyList())
        // Only getProjects is implemented. It emits one snapshot whose provider and environment
        // fields are empty, and the later assertion expects the source to fill in ssh and
        // user@host:22.
        val agent = object : ProjectManipulationService by absent() {
            override fun getProjects() = flowOf(CachedEnvironmentDto("", "", listOf(project), emptyList()))
        }
        // A null value is the environment's state before it connects.
        val interfaces = MutableStateFlow<RawInterfaces?>(null)
        val environment = object : DevEnvironment by absent() {
            override val id = id
            override val rawInterfaces = interfaces
        }
        val provider = object : DevEnvironmentProvider by absent() {
            override val environments = MutableStateFlow(listOf<DevEnvironment>(environment))
        }
        val manager = object : DevEnvironmentManager by absent() {
            override val providers = MutableStateFlow(listOf<DevEnvironmentProvider>(provider))
        }
        val cache = RemoteProjectCache(dir.resolve("remote_projects.json").toOkioPath(), FileSystem.SYSTEM)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            val source = RemoteProjectSource(manager, cache, scope)
            // Connecting hands the source the agent's interfaces.
            interfaces.value = object : RawInterfaces by absent() {
                override val projectManipulationService = agent
            }
            // first waits until the environment's id appears in the map, failing after 10 seconds.
            val projects = withTimeout(10.seconds) { source.projects.first { id in it } }
            assertEquals(CachedEnvironmentDto("ssh", "user@host:22", listOf(project), emptyList()), projects[id])
            // The file may be written after the flow emits, so the test polls every 10 ms for up
            // to 10 seconds until the stored entry equals the emitted one.
            withTimeout(10.seconds) { while (cache.load()[id] != projects[id]) delay(10) }
        } finally {
            scope.cancel()
        }
    }

    /**
     * A manager with an empty provider list, whose add and remove calls have no effect, so the
     * cache is the only source of projects.
     */
    private object NoProviders : DevEnvironmentManager {
        override val providers: StateFlow<List<DevEnvironmentProvider>> = MutableStateFlow(emptyList())
        override val uiDialogsHandler: GatewayUiDialogsHandler = GatewayDialogHandlerImpl()
        override fun addProvider(provider: DevEnvironmentProvider) = Unit
        override fun removeProvider(provider: DevEnvironmentProvider) = Unit
    }
}
