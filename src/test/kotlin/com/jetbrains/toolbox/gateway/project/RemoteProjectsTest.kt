package com.jetbrains.toolbox.gateway.project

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
 * Remote projects kept in the cache file show in the project list before their environment connects.
 */
class RemoteProjectsTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `projects cached for an environment are detected as its remote projects, with their launch methods`() {
        val environmentId = DevEnvironmentId(DevEnvironmentProviderId("ssh"), "user@host:22")
        val cache = RemoteProjectCache(dir.resolve("remote_projects.json").toOkioPath(), FileSystem.SYSTEM)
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
            val source = RemoteProjectSource(NoProviders, RemoteProjectCache(cache.file, FileSystem.SYSTEM), scope)

            val detected = RemoteProjectDetector(source).state.value.single().project as RemoteProject
            assertEquals(fullRemoteProjectId("ssh:user@host:22", "p1"), detected.id)
            assertEquals("demo", detected.name)
            assertEquals(listOf("/home/user/demo"), detected.paths)

            // The index 7 names no launch method of the environment and is dropped.
            val methods = RemoteToolLaunchMethodUpdater(source, scope).getProjectLaunchMethods(source.projects.value)
            assertEquals(listOf("An IDE"), methods.getValue(detected.id).map { (it.method as com.jetbrains.toolbox.project.RemoteAvailableToolLaunchMethod).name })
        } finally {
            scope.cancel()
        }
    }

    private object NoProviders : DevEnvironmentManager {
        override val providers: StateFlow<List<DevEnvironmentProvider>> = MutableStateFlow(emptyList())
        override val uiDialogsHandler: GatewayUiDialogsHandler = GatewayDialogHandlerImpl()
        override fun addProvider(provider: DevEnvironmentProvider) = Unit
        override fun removeProvider(provider: DevEnvironmentProvider) = Unit
    }
}
