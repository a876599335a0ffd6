package com.jetbrains.toolbox.devcontainers

import com.jetbrains.toolbox.AppRestartInhibitorImpl
import com.jetbrains.toolbox.BackgroundTaskScheduler
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolManipulationService
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.common.extensions.toHex
import com.jetbrains.toolbox.devcontainers.agent.DevcontainerToolboxAgents
import com.jetbrains.toolbox.devcontainers.agent.deployer.DockerToolboxAgentDeployer
import com.jetbrains.toolbox.devcontainers.docker.extractTarArchiveToContainer
import com.jetbrains.toolbox.devcontainers.gateway.GatewayServices
import com.jetbrains.toolbox.devcontainers.launcher.DEV_CONTAINER_DEPLOYMENT_SETTINGS
import com.jetbrains.toolbox.devcontainers.launcher.DevcontainerLauncherImpl
import com.jetbrains.toolbox.devcontainers.launcher.DevcontainersConnectionFactory
import com.jetbrains.toolbox.devcontainers.watcher.DevcontainersWatcherImpl
import com.jetbrains.toolbox.docker.ContainerInspectRecord
import com.jetbrains.toolbox.docker.ContainerLsFilter
import com.jetbrains.toolbox.docker.ContainerLsRecord
import com.jetbrains.toolbox.docker.DockerEngine
import com.jetbrains.toolbox.docker.cli.DockerCli
import com.jetbrains.toolbox.docker.cli.output.CliImageInspectRecord
import com.jetbrains.toolbox.entry.ToolboxAgentEntry
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.gateway.RawInterfacesFactory
import com.jetbrains.toolbox.gateway.ToolToConnectionAssociationManager
import com.jetbrains.toolbox.gateway.deploy.JbrDistributionProvider
import com.jetbrains.toolbox.gateway.deploy.LocalSnapshotToolboxAgentDistributionProvider
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.rpc.RemoteToolboxClientFactory
import com.jetbrains.toolbox.rpc.ToolboxKrpcClient
import com.jetbrains.toolbox.rpc.rpcClientModule
import com.jetbrains.toolbox.rpc.rpcSideContainer
import com.jetbrains.toolbox.tools.ToolLaunchManager
import com.jetbrains.toolbox.tools.absent
import com.jetbrains.toolbox.tools.model.ChannelId
import java.io.File
import java.lang.reflect.Proxy
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import java.util.jar.Attributes
import java.util.jar.JarOutputStream
import java.util.jar.Manifest
import kotlin.concurrent.thread
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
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
import kotlinx.rpc.withService
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.junit.jupiter.api.io.TempDir

/**
 * The agent's deploy into a dev container, and the start of its project's IDE, through the docker command: the stand-in docker of stubs/
 * (on the tests' PATH, its containers in STUB_DOCKER_HOME, as the pom sets them) runs the container's
 * commands on this machine. The runtime is a tarball whose bin/java runs this JDK
 * (`toolbox.local.jbr.path`), the agent archive a jar that starts this program's agent from the
 * tests' class path (`toolbox.local.agent.path`).
 */
class DevcontainerDeployTest {
    @TempDir
    lateinit var dir: Path
    /** The IDE's start that the launch asks for, or the failure of a coroutine of the launch. */
    private val launched = CompletableDeferred<Triple<String, String?, List<String>?>>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, e -> launched.completeExceptionally(e) })
    private val docker = DockerCli(Processes, scope)
    private val containerId = "c0ffee${System.nanoTime()}"
    /** The container publishes the IDE's port, above any port that the agent can be given. */
    private val container = Path.of(System.getenv("STUB_DOCKER_HOME")).resolve(containerId).also {
        it.resolve("root/home/dev").createDirectories()
        it.resolve("container.json").writeText("""{"Name":"/$containerId","Image":"demo","Config":{"Env":["HOME=/home/dev"],"Labels":{}},
            "NetworkSettings":{"Ports":{"65535/tcp":[{"HostIp":"127.0.0.1","HostPort":"65535"}]}}}""")
    }

    @AfterTest
    fun stop() {
        // The agent and its `docker exec` (their command lines name the container's folder), ended before
        // the temporary folder that the agent writes its logs in is deleted.
        ProcessHandle.current().descendants().filter { p -> p.info().arguments().map { a -> a.any { containerId in it } }.orElse(false) }.toList()
            .onEach { it.destroyForcibly() }.forEach { it.onExit().join() }
        scope.cancel()
        stopKoin()
        container.toFile().deleteRecursively()
        System.clearProperty("toolbox.local.jbr.path")
        System.clearProperty("toolbox.local.agent.path")
    }

    private fun deployer(engine: DockerEngine) = DockerToolboxAgentDeployer(
        engine, LocalSnapshotToolboxAgentDistributionProvider(FileSystem.SYSTEM), JbrDistributionProvider(), downloads(), FileSystem.SYSTEM
    )

    @Test
    fun `a container's project opens in the agent's IDE of its product code, whose backend takes a published port that is not the agent's`() = runBlocking {
        agentArchives()
        // The agent's home is the test's folder: its settings name a feed that lists the IDE of the
        // container's product code (by its IntelliJ product code alone), served by the download stand-in.
        val ide = dir.resolve("pack/ide").createDirectories()
        ide.resolve("product-info.json").writeText("""{"name":"IDE","version":"2025.1","buildNumber":"251.100","productCode":"PY","launch":[{"launcherPath":"bin/ide.sh"}]}""")
        ide.resolve("build.txt").writeText("PY-251.100")
        ide.resolve("bin").createDirectories().resolve("ide.sh").writeText("#!/bin/sh\n")
        val archive = dir.resolve("served").createDirectories().resolve("ide.tar.gz")
        assertEquals(0, ProcessBuilder("tar", "-czf", "$archive", "-C", "${dir.resolve("pack")}", "ide").inheritIO().start().waitFor())
        val sha = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(archive)).toHex()
        val port = ServerSocket(0).use { it.localPort }.also { stubs.downloads.main(arrayOf("${archive.parent}", "$it")) }
        // The feed comes late, as a slow download does: a pipe, whose read waits until the launch has asked for the tool.
        val feed = dir.resolve("tools.feed").also { assertEquals(0, ProcessBuilder("mkfifo", "$it").start().waitFor()) }
        val feedText = """{"feed_generation_time":"2026-01-01T00:00:00Z","entries":[{"application_id":"IDE","name":"IDE","version":"2025.1","build":"251.100",
            "quality":{"name":"release","order_value":10000},"major_version":{"name":"2025","order_value":2025},"intellij_platform":{"product_code":"PY"},
            "package":{"os":"linux","type":"tar.gz","url":"http://127.0.0.1:$port/ide.tar.gz","size":${Files.size(archive)},
            "checksums":[{"alg":"sha-256","value":"$sha"}],"strip_directories":1,"command":"bin/ide.sh"}}]}"""
        dir.resolve(".local/share/JetBrains/Toolbox").createDirectories().resolve(".settings.json")
            .writeText("""{"internal":{"tool_feed_source":"FILE","tool_feed_file_path":"$feed"}}""")

        // The app's pieces that a connected environment takes from its container (GatewayServices reads them there).
        startKoin {
            modules(module {
                single<JBClientConnectionHandleManager> { absent() }
                single { ToolToConnectionAssociationManager() }
                single { ClientConnectionTracker(absent(), absent(), AppRestartInhibitorImpl()) }
            })
        }
        val launches = object : ToolLaunchManager by absent() {
            override fun launchTool(
                channelId: ChannelId, toolId: String, projectId: String?, arguments: List<String>?, wait: Boolean, runAsMode: RunAsMode?, runInSplitMode: Boolean?,
            ): Deferred<Unit> = CompletableDeferred(Unit).also { launched.complete(Triple(toolId, projectId, arguments)) }
        }
        // The agent's services as the connection hands them on, and the launch that the IDE's start goes through.
        val interfaces = object : RawInterfacesFactory {
            override fun createRawInterfaces(devEnvironment: DevEnvironment, rpcClient: ToolboxKrpcClient, tunnelConnector: HostTunnelConnector, scope: CoroutineScope) =
                object : RawInterfaces by absent() {
                    override val remoteToolService = rpcClient.withService<ToolManipulationService>()
                    override val tunnelConnector = tunnelConnector
                    override val toolLaunchManager = launches
                }
        }
        val agents = DevcontainerToolboxAgents(DevcontainersConnectionFactory(docker, deployer(docker), clients(), interfaces), GatewayServices(), scope)
        val inspected = MutableStateFlow<InspectContainerResult>(InspectContainerResult.Initial)
        val config = DevcontainerConfig(DevcontainerConfig.ConnectionParameters(projectPath = "/home/dev/project", buildNumber = "251.100", productCode = "PY"))
        val devcontainer = DevcontainerImpl(containerId, "demo", inspected, MutableStateFlow(ConfigParseResult.Success(config)))

        DevcontainerLauncherImpl(agents, scope).launch(devcontainer)
        // The watcher's inspect once the agent runs: the container publishes the IDE's port and, as
        // the agent listens in it, the agent's.
        withTimeout(120.seconds) { agents.getToolboxAgentState(devcontainer).first { it is DevcontainerToolboxAgents.State.Running } }
        inspected.value = InspectContainerResult.Success(docker.inspectContainer(containerId))
        // The feed, a while after (apart, so that an agent that never reads it fails the wait below); the
        // agent's later reads (an install's check for newer builds) find a file.
        delay(2.seconds)
        thread(isDaemon = true) { feed.writeText(feedText); Files.move(dir.resolve("feed").apply { writeText(feedText) }, feed, StandardCopyOption.ATOMIC_MOVE) }

        assertEquals(Triple("IDE", "/home/dev/project", listOf("-l", "0.0.0.0", "-p", "65535")), withTimeout(120.seconds) { launched.await() })
    }

    @Test
    fun `docker's names of x86 and Arm images find their runtimes`() = runBlocking {
        System.setProperty("toolbox.local.agent.path", "${container.resolve("container.json")}")
        for (architecture in listOf("amd64", "arm64")) {
            // The runtime is looked up before the container is started, which ends this deploy.
            val engine = object : DockerEngine by docker {
                override fun inspectImage(imageId: String) = CliImageInspectRecord(architecture, "linux")
                override suspend fun startContainer(containerId: String) = throw UnsupportedOperationException(architecture)
            }
            assertFailsWith<UnsupportedOperationException> { deployer(engine).startAgent(containerId, DEV_CONTAINER_DEPLOYMENT_SETTINGS, false) }
        }
    }

    @Test
    fun `a port that the container exposes but doesn't publish is inspected as one without bindings`() {
        container.resolve("container.json").writeText("""{"Name":"/$containerId","Image":"demo","Config":{"Env":[],"Labels":{}},
            "NetworkSettings":{"Ports":{"8080/tcp":null,"65535/tcp":[{"HostIp":"127.0.0.1","HostPort":"65535"}]}}}""")
        val ports = docker.inspectContainer(containerId).networkSettings.ports
        assertEquals(mapOf(8080 to listOf(), 65535 to listOf(65535)), ports.entries.associate { (port, bindings) -> port.port to bindings.map { it.port } })
    }

    @Test
    fun `a container that docker no longer lists is no longer inspected`() = runBlocking {
        val listed = MutableStateFlow(listOf<ContainerLsRecord>(object : ContainerLsRecord { override val id = containerId; override val names = "demo" }))
        val inspections = AtomicInteger()
        val engine = object : DockerEngine by docker {
            override fun listContainers(all: Boolean, filters: List<ContainerLsFilter>) = listed.value
            override fun inspectContainer(containerId: String): ContainerInspectRecord = docker.inspectContainer(containerId).also { inspections.incrementAndGet() }
        }
        // The watcher's inspections repeat every 100 ms here.
        val scheduler = object : BackgroundTaskScheduler by absent<BackgroundTaskScheduler>() {
            override val backgroundState = MutableStateFlow(false)
            override suspend fun runRepeatingTask(
                foregroundSchedule: BackgroundTaskScheduler.TaskSchedule, backgroundSchedule: BackgroundTaskScheduler.TaskSchedule,
                initialDelay: Duration?, overrideBackgroundState: StateFlow<Boolean>?, task: suspend () -> Unit,
            ): Nothing { while (true) { task(); delay(100) } }
        }
        val watcher = DevcontainersWatcherImpl(engine, scheduler, scope)
        withTimeout(30.seconds) { watcher.state.first { it.isNotEmpty() } }
        listed.value = emptyList()
        withTimeout(30.seconds) { watcher.state.first { it.isEmpty() } }
        // An inspection under way when the container went still ends.
        delay(2.seconds)
        val seen = inspections.get()
        delay(1.seconds)
        assertEquals(seen, inspections.get())
    }

    @Test
    fun `an archive's entries whose paths pass a hundred characters reach the container`() = runBlocking {
        val name = "jbr/" + "lib".repeat(20) + "/" + "file".repeat(15)
        dir.resolve("pack/$name").apply { parent.createDirectories() }.writeText("x")
        val archive = dir.resolve("jbr.tar.gz")
        assertEquals(0, ProcessBuilder("tar", "-czf", "$archive", "-C", "${dir.resolve("pack")}", "jbr").inheritIO().start().waitFor())
        archive.extractTarArchiveToContainer(docker, containerId, "/opt")
        assertEquals("x", container.resolve("root/opt/$name").readText())
    }

    /** The runtime and the agent archive, with the test's folder as the agent's home. */
    private fun agentArchives() {
        val java = dir.resolve("runtime/jbr/bin").createDirectories().resolve("java")
        java.writeText("#!/bin/sh\nexec '${ProcessHandle.current().info().command().get()}' -Duser.home='$dir' \"$@\"\n")
        java.toFile().setExecutable(true)
        val runtime = dir.resolve("jbr.tar.gz")
        assertEquals(0, ProcessBuilder("tar", "-czf", "$runtime", "-C", "${dir.resolve("runtime")}", "jbr").inheritIO().start().waitFor())
        val manifest = Manifest().apply {
            mainAttributes[Attributes.Name.MANIFEST_VERSION] = "1.0"
            mainAttributes[Attributes.Name.MAIN_CLASS] = ToolboxAgentEntry::class.java.name
            mainAttributes[Attributes.Name.CLASS_PATH] = System.getProperty("java.class.path").split(File.pathSeparator).joinToString(" ") { File(it).toURI().toString() }
        }
        val agentJar = dir.resolve("agent.jar")
        JarOutputStream(Files.newOutputStream(agentJar), manifest).close()
        System.setProperty("toolbox.local.jbr.path", "$runtime")
        System.setProperty("toolbox.local.agent.path", "$agentJar")
    }

    private fun clients() = rpcSideContainer(rpcClientModule, scope).get<RemoteToolboxClientFactory>()

    /** The runtime on this machine is copied into the download folder, not downloaded. */
    private fun downloads(): DownloadManager = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(DownloadManager::class.java)) { _, method, _ ->
        if (method.name == "getDownloadDirectory") dir.resolve("downloads").createDirectories().toOkioPath() else error("No download expected: ${method.name}")
    } as DownloadManager
}
