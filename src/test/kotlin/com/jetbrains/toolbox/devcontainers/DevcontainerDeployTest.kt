package com.jetbrains.toolbox.devcontainers

import com.jetbrains.toolbox.agentNetworkApi.internal.ControlService
import com.jetbrains.toolbox.devcontainers.agent.deployer.DockerToolboxAgentDeployer
import com.jetbrains.toolbox.devcontainers.gateway.DockerPortBindingConnector
import com.jetbrains.toolbox.devcontainers.launcher.DEV_CONTAINER_DEPLOYMENT_SETTINGS
import com.jetbrains.toolbox.docker.DockerEngine
import com.jetbrains.toolbox.docker.cli.DockerCli
import com.jetbrains.toolbox.docker.cli.output.CliImageInspectRecord
import com.jetbrains.toolbox.entry.ToolboxAgentEntry
import com.jetbrains.toolbox.gateway.deploy.JbrDistributionProvider
import com.jetbrains.toolbox.gateway.deploy.LocalSnapshotToolboxAgentDistributionProvider
import com.jetbrains.toolbox.gateway.wrapper.toRemoteToolboxProcess
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.rpc.RemoteToolboxClientFactory
import com.jetbrains.toolbox.rpc.rpcSideContainer
import com.jetbrains.toolbox.rpc.RpcConnectionResult
import com.jetbrains.toolbox.rpc.rpcClientModule
import java.io.File
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.nio.file.Path
import java.util.jar.Attributes
import java.util.jar.JarOutputStream
import java.util.jar.Manifest
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.rpc.withService
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.io.TempDir

/**
 * The agent's deploy into a dev container through the docker command: the stand-in docker of stubs/
 * (on the tests' PATH, its containers in STUB_DOCKER_HOME, as the pom sets them) runs the container's
 * commands on this machine. The runtime is a tarball whose bin/java runs this JDK
 * (`toolbox.local.jbr.path`), the agent archive a jar that starts this program's agent from the
 * tests' class path (`toolbox.local.agent.path`).
 */
class DevcontainerDeployTest {
    @TempDir
    lateinit var dir: Path
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val docker = DockerCli(Processes, scope)
    private val containerId = "c0ffee${System.nanoTime()}"
    private val container = Path.of(System.getenv("STUB_DOCKER_HOME")).resolve(containerId).also {
        it.resolve("root/home/dev").createDirectories()
        it.resolve("container.json").writeText("""{"Name":"/$containerId","Image":"demo","Config":{"Env":["HOME=/home/dev"],"Labels":{}}}""")
    }

    @AfterTest
    fun stop() {
        // The agent and its `docker exec` (their command lines name the container's folder), ended before
        // the temporary folder that the agent writes its logs in is deleted.
        ProcessHandle.current().descendants().filter { p -> p.info().arguments().map { a -> a.any { containerId in it } }.orElse(false) }.toList()
            .onEach { it.destroyForcibly() }.forEach { it.onExit().join() }
        scope.cancel()
        container.toFile().deleteRecursively()
        System.clearProperty("toolbox.local.jbr.path")
        System.clearProperty("toolbox.local.agent.path")
    }

    private fun deployer(engine: DockerEngine) = DockerToolboxAgentDeployer(
        engine, LocalSnapshotToolboxAgentDistributionProvider(FileSystem.SYSTEM), JbrDistributionProvider(), downloads(), FileSystem.SYSTEM
    )

    @Test
    fun `the agent deployed into the container serves its client through the port the container publishes`() = runBlocking {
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

        val agent = withTimeout(120.seconds) { deployer(docker).startAgent(containerId, DEV_CONTAINER_DEPLOYMENT_SETTINGS, forcefulDeploy = false) }
        val connection = DockerPortBindingConnector(docker, containerId, scope).forwardAgentPort(agent.tcpPort).getAgentConnection()
        val process = connection.toRemoteToolboxProcess(containerId)
        process.output.write(agent.authToken!!.toByteArray())
        val result = withTimeout(60.seconds) { clients().create(process, false, scope).connect() }

        val client = assertIs<RpcConnectionResult.Success>(result).client
        assertContains(client.withService<ControlService>().awaitServicesRegistered(), "ToolManipulationService")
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

    private fun clients() = rpcSideContainer(rpcClientModule, scope).get<RemoteToolboxClientFactory>()

    /** The runtime on this machine is copied into the download folder, not downloaded. */
    private fun downloads(): DownloadManager = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(DownloadManager::class.java)) { _, method, _ ->
        if (method.name == "getDownloadDirectory") dir.resolve("downloads").createDirectories().toOkioPath() else error("No download expected: ${method.name}")
    } as DownloadManager
}
