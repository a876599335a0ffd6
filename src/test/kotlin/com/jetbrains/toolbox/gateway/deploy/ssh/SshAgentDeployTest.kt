/*
 * Runs the SSH agent deployer end to end on this machine. deploy writes a shell script named java
 * into a temporary bin directory and offers the test archive through a provider with a
 * local-snapshot source. It then calls startAgent with a LocalShell, which runs each command under
 * /bin/sh -c with that bin directory first on PATH. LocalProcess adapts the resulting
 * java.lang.Process to SshProcess, so the deployer can write to the process's input and read its
 * output and error as flows of lines. Each test changes only the script's output or the announced
 * checksum, then checks the Result of startAgent and, on success, the files left in the cache
 * directory.
 */
package com.jetbrains.toolbox.gateway.deploy.ssh

import com.jetbrains.toolbox.agent.ListenOn
import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentSettings
import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshValidationFailure
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.gateway.ToolboxAgentDistribution
import com.jetbrains.toolbox.gateway.ToolboxAgentDistributionProvider
import com.jetbrains.toolbox.gateway.ToolboxAgentSource
import com.jetbrains.toolbox.gateway.deploy.JbrDistributionProvider
import com.jetbrains.toolbox.gateway.error.DeployError
import com.jetbrains.toolbox.gateway.ssh.SshConnection
import com.jetbrains.toolbox.gateway.ssh.SshProcess
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.platform.CpuArch
import java.io.InputStream
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.setPosixFilePermissions
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.io.TempDir

/**
 * The agent's deploy over SSH, with the "remote machine" being this one: each command runs in
 * /bin/sh as an ssh server's shell would run it; a `java` on the PATH plays the agent.
 */
class SshAgentDeployTest {
    /**
     * JUnit creates a new test instance for each test method and injects a new directory into it,
     * so the bin, cache, content and archive paths never carry over between tests.
     */
    @TempDir
    lateinit var dir: Path

    @Test
    fun `the agent archive is uploaded, checked and unpacked, and the started agent's connection details come back`() {
        val archive = agentArchive()
        // agentOutput becomes the body of the java script after its version branch. The deployer
        // is expected to read the line prefixed ~RESULT: as JSON and turn it into listenOn and
        // authToken.
        val result = deploy(archive, agentOutput = """echo '~RESULT: {"listenOn":{"type":"tcp","address":"127.0.0.1","port":4711},"authToken":"secret"}'""")

        val details = result.getOrThrow().connectionDetails
        assertEquals(ListenOn.Tcp("127.0.0.1", 4711), details.listenOn)
        assertEquals("secret", details.authToken)
        // The test expects the archive to be unpacked under the tbcliLocationOverride cache, into
        // a directory named agent- followed by the archive's lowercase hex SHA-256.
        val agentDir = dir.resolve("cache/agent-${sha256(archive)}")
        assertTrue(agentDir.resolve("lib/agent.jar").exists())
        // The marker is checked as well as the jar, so an unpack that left files but no .complete
        // marker fails the test.
        assertTrue(agentDir.resolve(".complete").exists())
    }

    @Test
    fun `an agent that stops before reporting gives the deploy error its exit code names`() {
        // The script prints a ~EXIT CODE line and exits with 84 without printing a ~RESULT line,
        // and the test expects this to end as DeployError.LaunchError.
        val result = deploy(agentArchive(), agentOutput = "echo '~EXIT CODE 84'; exit 84")

        assertIs<DeployError.LaunchError>(result.exceptionOrNull())
    }

    @Test
    fun `an archive that is not the announced one is refused`() {
        val archive = agentArchive()
        // Reversing the 64-character hex digest keeps its length and alphabet but changes its
        // value unless the digest is a palindrome, so the archive itself is valid and only the
        // checksum comparison can reject it.
        val result = deploy(archive, agentOutput = "echo unused", announcedSha256 = sha256(archive).reversed())

        assertIs<DeployError.DownloadError>(result.exceptionOrNull())
    }

    /**
     * Builds the script, the provider and the deployer, then makes one startAgent call under a
     * 60-second timeout. Failures come back as a failed Result for assertIs. The default
     * announcedSha256 matches the archive, so only a caller that passes another value sees a
     * mismatch.
     */
    private fun deploy(archive: Path, agentOutput: String, announcedSha256: String = sha256(archive)): Result<RunningAgentData> {
        val bin = dir.resolve("bin").createDirectories()
        bin.resolve("java").apply {
            // The script answers the -XshowSettings probe on stderr, where java prints its
            // settings, reports specification version 17 and exits 0; any other invocation runs
            // agentOutput. The ${'$'} form keeps $1 literal in the Kotlin raw string, so sh sees
            // it.
            writeText(
                """
                #!/bin/sh
                case "${'$'}1" in -XshowSettings*) echo "    java.specification.version = 17" >&2; exit 0 ;; esac
                $agentOutput
                """.trimIndent() + "\n"
            )
            // The execute bit lets the shell run the script through PATH. Setting POSIX
            // permissions also ties this test to a POSIX file system.
            setPosixFilePermissions(java.nio.file.attribute.PosixFilePermissions.fromString("rwxr-xr-x"))
        }
        // Every OS and CPU pair gets the same available distribution, a local snapshot of the test
        // archive with the announced checksum, so nothing is downloaded.
        val distributions = object : ToolboxAgentDistributionProvider {
            override suspend fun get(os: OS.Type, cpuArch: CpuArch): ToolboxAgentDistribution =
                ToolboxAgentDistribution.Available(ToolboxAgentSource.LocalSnapshot(archive.toOkioPath()), announcedSha256, "1.0", emptyList())
        }
        // unusedDownloads turns any DownloadManager call into an error, and
        // expectedFreeDiskSpaceMB sets the free-space requirement to 1 MB.
        val deployer = SshToolboxAgentDeployer(FileSystem.SYSTEM, distributions, JbrDistributionProvider(), unusedDownloads(), expectedFreeDiskSpaceMB = 1)
        // SupervisorJob keeps one failing child from cancelling its siblings. The scope is given
        // to startAgent and cancelled in the finally block, whether the call returns or throws.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        return try {
            runBlocking {
                withTimeout(60_000) {
                    runCatching {
                        // Because bin comes first on PATH, `java` resolves to the script. The
                        // agent state starts as Disconnected.
                        deployer.startAgent(
                            LocalShell(mapOf("PATH" to "$bin:${System.getenv("PATH")}")),
                            DeploymentSettings(tbcliLocationOverride = dir.resolve("cache").toString()),
                            scope,
                            MutableStateFlow<AgentState>(StandardAgentState.Disconnected),
                            MutableStateFlow<EnvironmentDescription>(EnvironmentDescription.General(null)),
                            "test",
                            forcefulDeploy = false,
                        )
                    }
                }
            }
        } finally {
            scope.cancel()
        }
    }

    /** A gzipped tar holding lib/agent.jar, the layout the deploy script starts. */
    private fun agentArchive(): Path {
        val content = dir.resolve("content/lib").createDirectories()
        content.resolve("agent.jar").writeText("jar")
        val tar = dir.resolve("agent.tar.gz")
        // tar runs from the parent of content, so the archive's entries start at lib/, and
        // unpacking yields lib/agent.jar.
        val process = ProcessBuilder("tar", "-czf", tar.toString(), "-C", content.parent.toString(), "lib").inheritIO().start()
        // A non-zero exit from tar fails the test here, before any deploy starts.
        assertEquals(0, process.waitFor())
        return tar
    }

    /**
     * Each byte becomes two lowercase hex digits (0x0a gives 0a), so the result is 64 characters
     * long. This is the form used both for the announced checksum and for the cache directory
     * name.
     */
    private fun sha256(file: Path): String =
        MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)).joinToString("") { "%02x".format(it) }

    /** The inline (local snapshot) source needs no downloads. */
    private fun unusedDownloads(): DownloadManager =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(DownloadManager::class.java)) { _, method, _ ->
            error("No download expected: ${method.name}")
        } as DownloadManager

    /** Runs each command the way an ssh server does: joined with spaces, in the login shell. */
    private class LocalShell(private val environment: Map<String, String>) : SshConnection {
        /**
         * The three flags are ignored. The argument array is joined with single spaces and parsed
         * once by sh -c. environment() starts from the inherited variables, and putAll only adds
         * or overrides entries.
         */
        override suspend fun executeCommand(
            commandProgram: Array<String>,
            redirectStderrToStdout: Boolean,
            allocateDynamicProxy: Boolean,
            allocatePty: Boolean,
        ): SshProcess = LocalProcess(
            ProcessBuilder("/bin/sh", "-c", commandProgram.joinToString(" ")).apply { environment().putAll(environment) }.start()
        )

        override suspend fun validate(): List<SshValidationFailure> = emptyList()
    }

    /**
     * Maps the SshProcess roles onto Process streams: the process's outputStream is its stdin, and
     * inputStream and errorStream are its stdout and stderr.
     */
    private class LocalProcess(private val process: Process) : SshProcess {
        override val isAlive: Boolean get() = process.isAlive
        /**
         * waitFor blocks the calling thread instead of suspending it.
         */
        override suspend fun awaitFinished(): Int = runInterruptibleWait()
        private fun runInterruptibleWait(): Int = process.waitFor()
        /**
         * Both overloads flush after each write so the data reaches the process at once.
         * closeInput gives the process end of input.
         */
        override fun consumeInput(input: InputStream) {
            input.copyTo(process.outputStream)
            process.outputStream.flush()
        }
        override fun consumeInput(array: ByteArray) {
            process.outputStream.write(array)
            process.outputStream.flush()
        }
        override fun closeInput() = process.outputStream.close()
        override suspend fun getOutput(): Flow<String> = lines(process.inputStream)
        override suspend fun getErrorOutput(): Flow<String> = lines(process.errorStream)
        /**
         * destroy asks the process to end, while destroyForcibly ends it forcibly.
         */
        override fun kill(forcefully: Boolean) {
            if (forcefully) process.destroyForcibly() else process.destroy()
        }
        /**
         * There is no dynamic forwarding port, and the set of SSH failures stays empty.
         */
        override val dynamicForwardingPort: Int? = null
        override val sshFailures: StateFlow<Set<SshValidationFailure>> = MutableStateFlow(emptySet())

        /**
         * Lines are read lazily with blocking reads, and flowOn(Dispatchers.IO) moves those reads
         * off the collector's dispatcher.
         */
        private fun lines(stream: InputStream): Flow<String> = stream.bufferedReader().lineSequence().asFlow().flowOn(Dispatchers.IO)
    }
}
