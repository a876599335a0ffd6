/*
 * Deploys and starts a Toolbox agent inside a Docker container and returns the agent's hash, auth
 * token and TCP port. startAgent inspects the container's image to choose a JBR build that matches
 * its OS and architecture, starts the container and settles on a cache directory. It then
 * downloads the JBR on the host, unpacks it into that directory and copies the agent archive
 * beside it. Last, it runs java -jar agent-proxy and reads stdout until a result line with JSON
 * connection details appears. The order matters: the directory must exist before extraction and
 * copy, and the JBR path returned by extraction builds the java command.
 */
package com.jetbrains.toolbox.devcontainers.agent.deployer

import com.jetbrains.toolbox.agent.ConnectionDetails
import com.jetbrains.toolbox.agent.ListenOn
import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentSettings
import com.jetbrains.toolbox.common.io.InputStreamRepeatableFlow
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.devcontainers.docker.copyRegularFileToContainer
import com.jetbrains.toolbox.devcontainers.docker.extractTarArchiveToContainer
import com.jetbrains.toolbox.docker.DockerEngine
import com.jetbrains.toolbox.docker.homeDirectory
import com.jetbrains.toolbox.gateway.ToolboxAgentDistribution
import com.jetbrains.toolbox.gateway.ToolboxAgentDistributionProvider
import com.jetbrains.toolbox.gateway.ToolboxAgentSource
import com.jetbrains.toolbox.gateway.deploy.DeployUtil
import com.jetbrains.toolbox.gateway.deploy.JbrDistributionProvider
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.platform.CpuArch
import java.util.Locale
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okio.FileSystem
import org.tinylog.kotlin.Logger

/**
 * Keeps no mutable state between calls; the injected engine, providers, download manager and file
 * system do all the I/O.
 */
class DockerToolboxAgentDeployer(
    private val dockerEngine: DockerEngine,
    private val agentDistributionProvider: ToolboxAgentDistributionProvider,
    private val jbrDistributionProvider: JbrDistributionProvider,
    private val downloadManager: DownloadManager,
    private val fileSystem: FileSystem
) {
    /**
     * Never returns partial data: an unsupported OS, no matching JBR, an unavailable agent, a
     * missing result line or a non-TCP listener each end in an exception.
     */
    suspend fun startAgent(
        containerId: String,
        deploymentSettings: DeploymentSettings,
        forcefulDeploy: Boolean
    ): RunningAgentData {
        // The agent is requested for Linux x86_64 whatever the container reports; only the JBR
        // choice below follows the image.
        val agentDistribution = agentDistributionProvider.get(
            OS.Type.Linux,
            CpuArch.X86_64
        )

        // Determine the Docker container's OS and architecture
        val container = dockerEngine.inspectContainer(containerId)
        val image = dockerEngine.inspectImage(container.image)
        Logger.info("Docker container OS: ${image.os}, architecture: ${image.architecture}")

        val os = asSupportedOs(image.os)
        // Docker reports "arm64" and "amd64" where JBR uses "aarch64" and "x86_64". Other values
        // pass through lowercased.
        val architecture = normalizeArchitecture(image.architecture)

        // Example: os "linux" and architecture "arm64" give Linux and "aarch64", so the key is
        // "Linux_aarch64", matched exactly against each entry's systemAndArch.
        val systemAndArch = "${os}_$architecture"
        Logger.info("Using $systemAndArch to download JBR for $containerId")

        // The first matching entry wins, and its first component is ignored. With no match this
        // throws before the container is started.
        val (_, url, sha256) = jbrDistributionProvider.jbrDistributions
            .firstOrNull { it.systemAndArch == systemAndArch }
            ?: error("Combination of $os and $architecture is not supported")
        Logger.info("JBR download url: $url")

        // Started before the home lookup and the exec calls below, which need a running container.
        dockerEngine.startContainer(containerId)

        // May be null, in which case getCacheDir falls back to /tmp.
        val homeDirectory = dockerEngine.homeDirectory(containerId)
        Logger.info("Home directory for the user in $containerId: ${homeDirectory ?: "<unable to determine>"}")

        val overriddenCacheDir = deploymentSettings.tbcliLocationOverride
        if (overriddenCacheDir != null) {
            Logger.info("Toolbox Agent cache directory overridden to $overriddenCacheDir")
        }

        // A non-null override is used as given, even when the home directory is known.
        val cacheDir = overriddenCacheDir ?: getCacheDir(homeDirectory, os)

        Logger.info("Ensure cache directory $cacheDir exists in the container")
        // mkdir -p accepts an existing directory, and the wait lets extraction and copy find it;
        // the exit status is not checked.
        ensureDirectoryExistsInContainer(containerId, cacheDir)

        val jbrPathInContainer = downloadAndExtractJbrToContainer(
            containerId,
            url,
            sha256,
            cacheDir
        )

        // An Unavailable agent throws only after the JBR has already been extracted into the
        // container.
        when (agentDistribution) {
            is ToolboxAgentDistribution.Unavailable -> error("Toolbox agent ${agentDistribution.build} is unavailable")
            is ToolboxAgentDistribution.Available -> {
                val cliVersion = agentDistribution.build
                val cliHash = agentDistribution.sha256
                Logger.info("Toolbox Agent: version = $cliVersion, sha256 = ($cliHash)")

                val cliPath = when (val source = agentDistribution.source) {
                    is ToolboxAgentSource.Downloadable -> {
                        source.uri.toString()
                        TODO("We need to download the Toolbox Client anyway")
                    }

                    is ToolboxAgentSource.LocalSnapshot -> {
                        // coroutineScope hands the copy a scope as this and returns only after any
                        // child coroutines launched in it finish.
                        coroutineScope {
                            val path = source.path.toNioPath()
                            path.copyRegularFileToContainer(
                                dockerEngine,
                                containerId,
                                cacheDir,
                                "tbcli-$cliVersion.tar.gz",
                                this
                            )
                        }
                    }
                }

                val javaPath = "$jbrPathInContainer/bin/java"
                // Example with forcefulDeploy: <jbr>/bin/java -Dfile.encoding=UTF-8 -jar <cli>
                // agent-proxy --force-deploy.
                val toolboxAgentCommand = buildList {
                    add(javaPath)
                    add("-Dfile.encoding=UTF-8")
                    addAll(listOf("-jar", cliPath))
                    add("agent-proxy")
                    if (forcefulDeploy) {
                        add("--force-deploy")
                    }
                }

                delay(2.seconds)

                // Runs in cacheDir; the environment repeats the java path, CLI path and hash for
                // the agent process.
                val process = dockerEngine.exec(
                    containerId,
                    toolboxAgentCommand,
                    cacheDir,
                    mapOf(
                        "TB_JAVA_PATH" to javaPath,
                        "TB_CLI_PATH" to cliPath,
                        "TB_CLI_HASH" to cliHash,
                    ),
                    true
                )

                val reader =
                    InputStreamRepeatableFlow("$containerId deploy reader", process.inputStream)

                // Suspends until the first line with the marker; earlier lines are skipped, and if
                // the stream ends first the result is null.
                val jsonString =
                    reader.flow.firstOrNull { it.startsWith("~RESULT: ") }?.removePrefix("~RESULT: ")
                // A null result falls through to the IllegalStateException; a malformed JSON
                // result throws from decodeFromString instead.
                jsonString?.let { rawResult ->
                    val connectionDetails = Json.decodeFromString<ConnectionDetails>(rawResult)
                    // Only a TCP listener is accepted, since RunningAgentData carries a port
                    // number.
                    val tcpListenOn = connectionDetails.listenOn as? ListenOn.Tcp
                        ?: error("Toolbox Agent doesn't listen on TCP port")
                    return RunningAgentData(
                        cliHash,
                        connectionDetails.authToken,
                        tcpListenOn.port
                    )
                } ?: throw IllegalStateException("Failed to get connection details from Docker container")
            }
        }
    }

    private suspend fun downloadAndExtractJbrToContainer(
        containerId: String,
        url: String,
        sha256: String,
        targetPath: String,
    ): String {
        // Example: a sha256 starting "0123456789" and a url ending "/jbr.tar.gz" give
        // "0123456789-jbr.tar.gz". The hash prefix keeps builds that share a file name apart in
        // the host download directory. sha256 must have at least 10 characters, or substring
        // throws.
        val fileName = sha256.substring(0, 10) + "-" + url.substringAfterLast('/')

        val pathToDownload = downloadManager.downloadDirectory.resolve(fileName)
        Logger.info("Request to download $url ($sha256) to $pathToDownload")
        DeployUtil.downloadFile(
            fileSystem,
            downloadManager,
            url,
            sha256,
            pathToDownload
        )
        val path = pathToDownload.toNioPath()
        path.extractTarArchiveToContainer(dockerEngine, containerId, targetPath)

        // The returned path assumes the archive's top-level directory matches its file name: a url
        // ending "jbr.tar.gz" with targetPath "/tmp" yields "/tmp/jbr".
        val rootEntryName = url.substringAfterLast('/').removeSuffix(".tar.gz")
        return "$targetPath/$rootEntryName"
    }

    /**
     * The enum name ("Linux" or "Darwin") forms the first half of the JBR lookup key.
     */
    private enum class SupportedOs {
        Linux,
        Darwin
    }

    private suspend fun ensureDirectoryExistsInContainer(containerId: String, path: String) {
        // exec and waitFor block the thread, so they run on the IO dispatcher.
        withContext(Dispatchers.IO) {
            dockerEngine.exec(containerId, listOf("mkdir", "-p", path)).waitFor()
        }
    }

    companion object {
        /**
         * Case-insensitive match; any other OS throws before anything is downloaded or started.
         */
        private fun asSupportedOs(os: String): SupportedOs = when (os.lowercase()) {
            "linux" -> SupportedOs.Linux
            "darwin" -> SupportedOs.Darwin
            else -> error("Unsupported OS: $os")
        }

        private fun normalizeArchitecture(architecture: String): String {
            // Uses the default locale here, while asSupportedOs uses the locale-independent
            // lowercase().
            val lowercasedArch = architecture.lowercase(Locale.getDefault())
            return when (lowercasedArch) {
                "arm64" -> "aarch64"
                "amd64" -> "x86_64"
                else -> lowercasedArch
            }
        }

        /**
         * With a null home, /tmp is used for either OS. Example: home "/root" on Linux gives
         * "/root/.cache/JetBrains/Toolbox-CLI-dist".
         */
        private fun getCacheDir(home: String?, os: SupportedOs): String {
            if (home == null) {
                return "/tmp"
            }
            return when (os) {
                SupportedOs.Linux -> "$home/.cache/JetBrains/Toolbox-CLI-dist"
                SupportedOs.Darwin -> "$home/Library/Caches/JetBrains/Toolbox-CLI-dist"
            }
        }
    }
}
