/*
 * Deploys and starts the Toolbox Agent on a remote host over SSH. startAgent turns the agent
 * distributions for six OS and CPU pairs, plus the JBR list, into named bootstrap variables and an
 * allow-list of downloadable URLs mapped to their SHA-256. It then opens an SSH command with a
 * dynamic proxy and feeds it the bootstrap, either typed into an interactive PTY shell or written
 * to the stdin of a non-interactive /bin/sh. Files requested during the deploy are fetched locally
 * and uploaded by handleDownloadRequest, which then writes an end marker to the process input.
 * Mutable deploy results live in atomic or Ref holders shared by both attempts and the
 * concurrently running steps, and script exit codes are mapped to DeployError values.
 */
package com.jetbrains.toolbox.gateway.deploy.ssh

import com.jetbrains.toolbox.agent.ConnectionDetails
import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentSettings
import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentTarget
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.common.extensions.toHex
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.gateway.ToolboxAgentDistribution
import com.jetbrains.toolbox.gateway.ToolboxAgentDistributionProvider
import com.jetbrains.toolbox.gateway.ToolboxAgentSource
import com.jetbrains.toolbox.gateway.deploy.DeployUtil
import com.jetbrains.toolbox.gateway.deploy.JbrDistributionProvider
import com.jetbrains.toolbox.gateway.deploy.JbrInfo
import com.jetbrains.toolbox.gateway.error.ConnectionError
import com.jetbrains.toolbox.gateway.error.DeployError
import com.jetbrains.toolbox.gateway.ssh.SshConnection
import com.jetbrains.toolbox.gateway.ssh.SshProcess
import com.jetbrains.toolbox.gateway.ssh.awaitOrKill
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.openssh.SshException
import com.jetbrains.toolbox.platform.CpuArch
import java.net.URI
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.random.Random
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import okio.FileSystem
import org.tinylog.kotlin.Logger
import kotlin.time.Duration.Companion.seconds

/**
 * Contains the full sequence of steps that are used to configure, track and diagnose the process of Toolbox Agent
 * deployment.
 *
 * Currently, it installs the agent by using very customizable bootstrap-script, see [DeployScripts.getDeployShellScriptContent()].
 */
class SshToolboxAgentDeployer(
    private val fileSystem: FileSystem,
    private val agentDistributionProvider: ToolboxAgentDistributionProvider,
    private val jbrDistributionProvider: JbrDistributionProvider,
    private val downloadManager: DownloadManager,
    /**
     * The amount of disk space expected to be required to install the Toolbox Agent to the remote.
     */
    private val expectedFreeDiskSpaceMB: Int = 200,
) {
    /**
     * An exception that indicates that the deploy process should be restarted.
     */
    class ShouldRedeployException(message: String) : Exception(message)

    private val windowsEscapeSequencesRegex = Regex("""\u001b[\[\]]\??([0-9]*;?)*[a-zA-Z]?""", RegexOption.IGNORE_CASE)
    /**
     * Matches ';', a drive letter, ":\", one alphanumeric directory, then "\system32\cmd.exe" or
     * "\system32\conhost.exe". It is applied before the escape regex, which would otherwise eat
     * "]0;C" and leave the rest of the path behind.
     */
    private val windowsConhostCmdRegex = Regex(""";[a-z]:\\[a-z0-9]+\\system32\\(?:cmd|conhost)\.exe""", RegexOption.IGNORE_CASE)

    /**
     * Characters with a code below this value are control characters. They are dropped as the last
     * step of stripEscapeSequences.
     */
    private val WINDOWS_1252_WHITESPACE = 32 // the space character

    // characters that are passed to printf as is
    private val ordinaryChars = ('a'..'z').plus('A'..'Z').plus('0'..'9').map { it.code.toByte() }.toSet()

    /**
     * Starts the agent process by running a bootstrap script via the ssh command.
     */
    suspend fun startAgent(
        sshConnection: SshConnection,
        deploymentSettings: DeploymentSettings,
        agentConnectionScope: CoroutineScope,
        agentState: MutableStateFlow<AgentState>,
        descriptionState: MutableStateFlow<EnvironmentDescription>,
        environmentId: String,
        forcefulDeploy: Boolean,
    ): RunningAgentData {
        // Resets the visible description to empty text before a new deploy begins.
        descriptionState.value = EnvironmentDescription.General(description = notr(""))
        // Builds six pairs, one for each of Linux, Windows and Mac combined with X86_64 and ARM64.
        val osArchPairs = listOf(OS.Type.Linux, OS.Type.Windows, OS.Type.Mac).flatMap { osType ->
            listOf(osType to CpuArch.X86_64, osType to CpuArch.ARM64)
        }
        // Calls the provider once per pair. The result is keyed by the pair itself, and
        // prepareVariablesToSet turns each key into a variable suffix.
        val agentDistributions = osArchPairs.associateWith { agentDistributionProvider.get(it.first, it.second) }
        // The name is the hex form of 10 random bytes with ".bat" appended. It is passed to the
        // script as run_script_name.
        val runScriptName = Random.nextBytes(10).toHex() + ".bat"
        // The first map becomes the shell or PowerShell variables. The second is the only set of
        // non-inline URLs that handleDownloadRequest will serve.
        val (variablesToSet, possibleUrlsToDownload) = prepareVariablesToSet(
            forcefulDeploy,
            deploymentSettings,
            agentDistributions,
            runScriptName,
            jbrToDownload = jbrDistributionProvider.jbrDistributions,
        )

        // A missing target is treated as AUTO.
        val deploymentTarget = deploymentSettings.deploymentTarget ?: DeploymentTarget.AUTO
        // The host starts out as Windows only when WINDOWS is set explicitly. The holder is the
        // same object in both attempts, so a value set during the first attempt is still present
        // in the retry.
        val isWindowsHost = AtomicBoolean(deploymentTarget == DeploymentTarget.WINDOWS)
        val shouldRedeployMessage = AtomicReference<String>()
        // Starts at Int.MAX_VALUE. That value is not one of the codes listed in
        // startAgentDeployErrorFromExitCode, so mapping it gives SshDeployFailed.
        val exitCode = AtomicInteger(Int.MAX_VALUE)
        // -1 marks an unknown PID. startAgentDeployErrorFromExitCode offers a kill action only
        // when the value differs from -1.
        val mainInstancePid = AtomicLong(-1)
        val mayBePowershellCore = Ref.BooleanRef()
        // The first attempt runs here. If it throws ShouldRedeployException, the whole sequence
        // runs exactly once more with the same arguments and holders, and a second
        // ShouldRedeployException propagates to the caller.
        val (command, listeningOn) = try {
            startAgentDeployEverything(
                deploymentSettings,
                isWindowsHost,
                sshConnection,
                agentConnectionScope,
                environmentId,
                deploymentTarget,
                shouldRedeployMessage,
                variablesToSet,
                mayBePowershellCore,
                exitCode,
                mainInstancePid,
                possibleUrlsToDownload,
                agentState,
                descriptionState,
            )
        } catch (e: ShouldRedeployException) {
            // The exception message is logged with the environment id before the single retry.
            Logger.debug(e, "Restarting the deploy for environment: $environmentId")
            startAgentDeployEverything(
                deploymentSettings,
                isWindowsHost,
                sshConnection,
                agentConnectionScope,
                environmentId,
                deploymentTarget,
                shouldRedeployMessage,
                variablesToSet,
                mayBePowershellCore,
                exitCode,
                mainInstancePid,
                possibleUrlsToDownload,
                agentState,
                descriptionState,
            )
        } catch (e: SshException) {
            // Turns SSH failures into the ConnectionError type that callers handle.
            throw ConnectionError.fromSshException(e)
        }
        // The connection details must be set by the time the deploy steps finish. A null value
        // throws NullPointerException here.
        return RunningAgentData(command, listeningOn!!)
    }

    internal fun stripEscapeSequences(rawLine: String): String {
        // Windows Terminal will sometimes replace the line we expect to see in the log with some control sequences
        // - '\b' characters delete the mojibake
        // - CSI escape sequences change the colors
        // - an uninteresting but recurrent sequence of
        //     <ESC>]0;C:\<guid>\system32\cmd.exe<BEL> -- change the title of the console window to something sensible
        //     <ESC>]0;C:\<guid>\system32\conhost.exe<BEL>
        // this name does not mean much outside the ConHost so we omit that we change to cmd and back
        //     <ESC>[?9001h<CR><LF> -- set win32-input-mode, omitted for readability
        // the rest of the line
        // we need to get rid of all that
        // if no '\b' is found, returns rawLine as is
        return rawLine
            .substringAfter("\b")
            .replace(windowsConhostCmdRegex, "")
            .replace(windowsEscapeSequencesRegex, "")
            .filter { it.code >= WINDOWS_1252_WHITESPACE }
    }

    /**
     * Translates the given [os] and [arch] into the suffix used by the bootstrap script variables.
     */
    private fun systemAndArch(os: OS.Type, arch: CpuArch): String {
        // Any architecture other than X86_64 gets the ARM name. For example, (Windows, ARM64)
        // gives "Windows_ARM64" and (Mac, X86_64) gives "Darwin_x86_64".
        return when (os) {
            OS.Type.Windows -> "Windows_${if (arch == CpuArch.X86_64) "AMD64" else "ARM64"}"
            OS.Type.Linux -> "Linux_${if (arch == CpuArch.X86_64) "x86_64" else "aarch64"}"
            OS.Type.Mac -> "Darwin_${if (arch == CpuArch.X86_64) "x86_64" else "arm64"}"
        }
    }

    /**
     * Prepares all the variables which are used during the bootstrap script execution.
     *
     * @return The map of variables to be set in the bootstrap script and the map of URLs that may be requested
     * for download to their SHA-256.
     */
    private fun prepareVariablesToSet(
        forcefulDeploy: Boolean,
        deploymentSettings: DeploymentSettings,
        agentDistributions: Map<Pair<OS.Type, CpuArch>, ToolboxAgentDistribution>,
        runScriptName: String,
        jbrToDownload: List<JbrInfo> = emptyList(),
    ): Pair<Map<String, String>, Map<String, String>> {
        // Holds the variable names and values written into the bootstrap script.
        val variablesToSet = mutableMapOf<String, String>()
        // Maps each URL to its expected SHA-256. Only the URLs added here can be downloaded later
        // through handleDownloadRequest.
        val possibleUrlsToDownload = mutableMapOf<String, String>()
        // Written as "true" or "false".
        variablesToSet["forceful_deploy"] = forcefulDeploy.toString()
        // Every key becomes a set of suffixed variables. For example, (Linux, X86_64) produces
        // cli_version_Linux_x86_64 and, when a distribution is available, the matching cli_sha256_
        // and cli_url_ variables.
        agentDistributions.forEach { (osArch, agentDistribution) ->
            val (os, arch) = osArch
            val suffix = systemAndArch(os, arch)
            // An unavailable distribution contributes only its build, with no checksum or URL.
            when (agentDistribution) {
                is ToolboxAgentDistribution.Unavailable -> {
                    // The build is recorded even though no distribution can be fetched for this
                    // pair.
                    variablesToSet["cli_version_$suffix"] = agentDistribution.build
                }

                is ToolboxAgentDistribution.Available -> {
                    // Version and checksum are set for both source kinds. Only the URL differs
                    // between them.
                    variablesToSet["cli_version_$suffix"] = agentDistribution.build
                    // The same checksum is used as the allow-list value and in the inline file
                    // name.
                    variablesToSet["cli_sha256_$suffix"] = agentDistribution.sha256
                    when (val source = agentDistribution.source) {
                        is ToolboxAgentSource.Downloadable -> {
                            // Registering the URL here is what allows handleDownloadRequest to
                            // accept it later.
                            possibleUrlsToDownload[source.uri.toString()] = agentDistribution.sha256
                            // The script is given the real remote URL for this pair.
                            variablesToSet["cli_url_$suffix"] = source.uri.toString()

                        }

                        is ToolboxAgentSource.LocalSnapshot -> {
                            // the `inline` scheme is served from the local snapshot in handleDownloadRequest
                            variablesToSet["cli_url_$suffix"] = "inline://tbcli-${agentDistribution.sha256}.tar.gz"
                        }
                    }
                }
            }

        }
        // JBR keys use the suffix stored in each JbrInfo, not the one from systemAndArch.
        jbrToDownload.forEach {
            // This URL is added to the allow-list a few lines below.
            variablesToSet["jbr_url_${it.systemAndArch}"] = it.url
            // The name is the last path segment without ".tar.gz". For example, a URL ending in
            // "/jbr-21-x64.tar.gz" gives "jbr-21-x64".
            variablesToSet["jbr_name_${it.systemAndArch}"] = it.url.substringAfterLast('/').removeSuffix(".tar.gz")
            // Also stored in the allow-list so the download can be checked against it.
            variablesToSet["jbr_sha256_${it.systemAndArch}"] = it.sha256
            // A JBR URL that matches an agent URL overwrites that entry's checksum.
            possibleUrlsToDownload[it.url] = it.sha256
        }

        // cache_dir is always defined. It holds the override when one is given, and otherwise the
        // run block below sets it.
        deploymentSettings.tbcliLocationOverride?.let {
            // The override is logged so the chosen cache location shows up in diagnostics.
            Logger.info("Toolbox Agent cache directory overridden to $it")
            variablesToSet["cache_dir"] = it
        } ?: run {
            variablesToSet["cache_dir"] = ""
        }

        variablesToSet["cli_path"] = ""
        variablesToSet["java_path"] = ""
        // Comes from the constructor, so the default gives "200".
        variablesToSet["min_free_mb"] = expectedFreeDiskSpaceMB.toString()

        variablesToSet["cli_debug_port"] = ""
        variablesToSet["cli_debug_suspend"] = ""

        // Passes on the random name created in startAgent.
        variablesToSet["run_script_name"] = runScriptName
        return variablesToSet to possibleUrlsToDownload
    }

    /**
     * Downloads the file requested by [url] if needed and uploads it to [remotePath] on the remote host.
     */
    internal suspend fun handleDownloadRequest(
        url: String,
        remotePath: String,
        possibleUrlsToDownload: Map<String, String>,
        agentState: MutableStateFlow<AgentState>,
        descriptionState: MutableStateFlow<EnvironmentDescription>,
        sshConnection: SshConnection,
        command: SshProcess,
        isWindowsHost: Boolean,
    ) {
        // Start time for the duration logged after the upload.
        val t1 = Instant.now()
        // The end marker below must use the remote host's line ending.
        val hostNewLine = getHostNewLine(isWindowsHost)
        Logger.info("Received request to upload file '$url' to '$remotePath'")
        // Inline requests always read the local snapshot of the Linux X86_64 distribution,
        // whatever the requested remote path. Any other scheme has to be in the allow-list.
        val localFile = if (URI(url).scheme == "inline") {
            // the inline scheme is served from the local snapshot of the Toolbox Agent
            val localAgentDistribution = agentDistributionProvider.get(OS.Type.Linux, CpuArch.X86_64) as? ToolboxAgentDistribution.Available
                ?: error("Requested inline download of Toolbox Agent, but no local snapshot found")
            // An Available distribution that is downloadable and not a snapshot is also rejected.
            val source = localAgentDistribution.source as? ToolboxAgentSource.LocalSnapshot
                ?: error("Requested inline download of Toolbox Agent, but no local snapshot found")
            // The snapshot is uploaded directly, without any download step.
            val agentPath = source.path.toNioPath()
            // The progress description is published before the upload so that uploadFile can
            // report into its progressState.
            val progress = EnvironmentDescription.Progress(trl("Uploading Toolbox Agent…"), false)
            // Publishes the progress description so the upload is visible while it runs.
            descriptionState.value = progress
            uploadFile(
                localPath = agentPath,
                remotePath = remotePath,
                progressState = progress.progressState,
                sshConnection = sshConnection,
                isWindowsHost = isWindowsHost,
            )

            // Replaces the progress bar once uploadFile returns.
            descriptionState.value = EnvironmentDescription.General(trl("Uploaded Toolbox Agent"))
            // Becomes localFile for the timing log.
            agentPath
        } else {
            // Any URL not prepared by prepareVariablesToSet is refused with IllegalStateException.
            val sha256 = possibleUrlsToDownload[url] ?: error("Requested unknown URL: $url")
            // The name is the first 10 hex characters of the checksum, a dash, and the URL's last
            // segment. For example, a checksum starting "abcdef0123" and a URL ending
            // "/cli.tar.gz" give "abcdef0123-cli.tar.gz".
            val fileName = "${sha256.substring(0, 10)}-${url.substringAfterLast('/')}"
            // The file is placed in the download manager's directory, so the checksum-prefixed
            // name keeps different builds apart.
            val targetFile = downloadManager.downloadDirectory.resolve(fileName)
            // The checksum from the allow-list is passed along with the URL and target file.
            DeployUtil.downloadFile(fileSystem, downloadManager, url, sha256, targetFile)
            // Publishes a progress description that uploadFile reports into, as in the inline
            // branch.
            val progress = EnvironmentDescription.Progress(trl("Uploading Toolbox Agent…"), false)
            // Publishes the progress description so the upload is visible while it runs.
            descriptionState.value = progress
            uploadFile(
                localPath = targetFile.toNioPath(),
                remotePath = remotePath,
                progressState = progress.progressState,
                sshConnection = sshConnection,
                isWindowsHost = isWindowsHost,
            )

            // Replaces the progress bar once uploadFile returns, as in the inline branch.
            descriptionState.value = EnvironmentDescription.General(trl("Uploaded Toolbox Agent"))
            // Becomes localFile for the timing log.
            targetFile
        }

        // End time for the logged upload duration.
        val t2 = Instant.now()
        // Logs the local file, the remote path and how long the whole request took.
        Logger.info("Uploaded '$localFile' to $remotePath in ${Duration.between(t1, t2)}" as Any)
        // The marker names the URL and ends with two host newlines.
        val bytes =
            ("~END DOWNLOAD FILE $url$hostNewLine$hostNewLine").toByteArray()
        // Sent only after uploadFile returns, so the marker is never written before the file is in
        // place.
        command.consumeInput(bytes)
    }

    /**
     * Variables are sorted by name so the same map always produces the same script text. The fixed
     * script content follows the assignments.
     */
    private fun prepareDeployScript(variablesToSet: Map<String, String>): String {
        return buildString {
            variablesToSet.toList().sortedBy { (name, _) -> name }.forEach { (name, value) ->
                val escapedValue = value.replace("'", "'\\''")
                // Each assignment sits on its own line ahead of the script content, so every
                // variable is set before the script runs.
                append("$name='$escapedValue'\n")
            }
            // The shared shell script body comes after all the variable assignments.
            append(DeployScripts.getDeployShellScriptContent())
            append('\n')
        }
    }

    /**
     * Types the bootstrap command into the interactive shell of [command].
     */
    internal fun deployInInteractiveMod(isWindowsHost: Boolean, isCmd: Boolean, command: SshProcess, variablesToSet: Map<String, String>) {
        // On Windows the PowerShell oneliner is typed into the shell. On other hosts a POSIX shell
        // is exec'd and the printf-encoded script is typed after it.
        if (isWindowsHost) {
            // In this branch only the fixed oneliner is sent, and the variables are not included.
            val oneliner = DeployScripts.getPowershellBootstrapScriptOneliner()
            // PowerShell's -EncodedCommand expects Base64 of UTF-16LE text, which is why the
            // oneliner is encoded with that charset.
            val encodedOneliner = String(Base64.getEncoder().encode(oneliner.toByteArray(Charsets.UTF_16LE)), Charsets.UTF_8)
            // cmd joins commands with '&', while PowerShell uses ';'. Both forms end with exit so
            // that the typed shell closes when the bootstrap ends.
            val cmd = if (isCmd) {
                "%SystemRoot%\\System32\\WindowsPowerShell\\v1.0\\powershell.exe -NoProfile -NonInteractive -EncodedCommand \"$encodedOneliner\" & exit\r\n"
            } else {
                // in PowerShell, a quoted executable path has to be run with the call operator '&'
                "& \"\$env:SystemRoot\\System32\\WindowsPowerShell\\v1.0\\powershell.exe\" -NoProfile -NonInteractive -EncodedCommand $encodedOneliner; exit\r\n"
            }
            // Logs the exact command about to be typed into the remote shell.
            Logger.debug("Typing remote command: <<<$cmd>>>")
            // Typing into the PTY is the only way the command reaches the shell in this mode.
            command.consumeInput(cmd.toByteArray())
        } else {
            // Builds the POSIX script from the variables before it is encoded.
            val deployScript = prepareDeployScript(variablesToSet)
            // Encoding as printf escapes keeps quotes, dollars and non-ASCII bytes from being read
            // by the interactive shell.
            val deployScriptChars = encodeUtf8ToPrintfFormatChunked(deployScript)

            // The oneliner is wrapped in single quotes, so it must not contain single quotes
            // itself. The encoded script and the "~END BOOTSTRAP" line follow on separate lines.
            val shellInput = "exec /bin/sh -c '${DeployScripts.getPosixBootstrapScriptOneliner()}'\n$deployScriptChars\n~END BOOTSTRAP\n"
            // Logs the full shell input that is about to be typed.
            Logger.debug("Using shell input:<<<$shellInput>>>")
            // The whole input is written in one call.
            command.consumeInput(shellInput.toByteArray())
        }
    }

    /**
     * Just writes the command to the [command] stdin pipe.
     */
    internal fun deployInCommandMode(isWindowsHost: Boolean, command: SshProcess, variablesToSet: Map<String, String>) {
        // Line endings follow the remote host kind.
        val hostNewLine = getHostNewLine(isWindowsHost)
        // Windows hosts get plain PowerShell assignments of the form $name = "value", in map order
        // and unsorted, followed by the PowerShell deploy script. Other hosts get the
        // printf-encoded POSIX script.
        val deployScriptForBootstrap = if (isWindowsHost) {
            variablesToSet.entries.map { "\$${it.key} = \"${it.value}\"" }.joinToString("\r\n") +
                    "\r\n${DeployScripts.getDeployPowershellScriptContent()}"
        } else {
            // Builds the sorted POSIX script from the variables.
            val deployScript = prepareDeployScript(variablesToSet)
            // Encodes the script the same way as in interactive mode.
            encodeUtf8ToPrintfFormatChunked(deployScript)
        }
        // The end marker tells the running bootstrap oneliner where the script ends.
        val deploy = deployScriptForBootstrap + hostNewLine + "~END BOOTSTRAP" + hostNewLine
        // Writes the whole script and its end marker in one call.
        command.consumeInput(deploy.toByteArray())
        // Logged after the input has been handed to the process.
        Logger.debug("Successfully flushed deploy bootstrap script")
    }

    /**
     * Splits the text into pieces of 1000 characters before encoding and puts each piece on its
     * own line. For example, 2500 characters give 3 lines.
     */
    private fun encodeUtf8ToPrintfFormatChunked(s: String): String =
        s.chunked(1000).joinToString(separator = "\n") { encodeUtf8ToPrintfFormat(it) }

    /**
     * Windows hosts use CRLF, and every other host uses LF.
     */
    private fun getHostNewLine(isWindowsHost: Boolean): String {
        return if (isWindowsHost) "\r\n" else "\n"
    }

    /**
     * toByteArray uses UTF-8, so each non-ASCII character becomes several escaped bytes.
     */
    private fun encodeUtf8ToPrintfFormat(s: String): String = buildString {
        s.toByteArray().forEach { b ->
            appendByteAsPrintfFormat(b, this)
        }
    }

    /**
     * ASCII letters and digits are copied as they are. Every other byte becomes a backslash and
     * four octal digits; for example, a space gives "\0040" and the byte 0xC3 gives "\0303".
     */
    private fun appendByteAsPrintfFormat(b: Byte, builder: StringBuilder) {
        if (b in ordinaryChars) {
            // ordinary characters are printed as is
            builder.append(b.toInt().toChar())
        } else {
            // special characters are printed as octal
            builder.append("\\")

            // make sure bytes are interpreted as unsigned
            // make sure result is 4 digits
            builder.append(b.toUByte().toInt().toString(8).padStart(4, '0'))
        }
    }

    /**
     * @return null if there is no validation error otherwise a relevant [ConnectionError]
     */
    internal fun errorFromProvider(sshProcess: SshProcess): Throwable? {
        // Reads the current snapshot of the failures that the SSH process has collected.
        val inferredFailures = sshProcess.sshFailures.value
        // Any collected failure takes priority and is reported as a validation error.
        if (inferredFailures.isNotEmpty()) {
            // All the collected failures are passed on together.
            return ConnectionError.fromSshValidationFailure(inferredFailures.toList())
        }
        // Returns null when the process has collected no failures.
        return null
    }

    /**
     * Returns a deferred action and does nothing by itself. The host kind is read only when the
     * action is invoked, so it reflects the latest value in the holder.
     */
    private fun startAgentKillToolboxAction(
        isWindowsHost: AtomicBoolean,
        sshConnection: SshConnection,
        pid: Long
    ): suspend () -> Boolean = {
        val cmd = if (isWindowsHost.get()) {
            // On Windows hosts the command is taskkill with the /F flag for the stored PID.
            arrayOf("taskkill.exe", "/F", "/PID $pid")
        } else {
            // Other hosts get kill -KILL for the same PID.
            arrayOf("kill", "-KILL", "$pid")
        }
        val process = sshConnection.executeCommand(cmd)
        val toolboxKillExitCode = process.awaitOrKill(10.seconds)
        val output = process.getOutput().toList().joinToString("\n")
        val error = process.getErrorOutput().toList().joinToString("\n")
        if (toolboxKillExitCode == null || toolboxKillExitCode != 0) {
            // A timeout gives a null exit code, which counts as a failure in the same way as a
            // non-zero code. The action then returns false.
            Logger.warn("Failed to kill Toolbox at PID '$pid'. Output: $output\n Error: $error")
        }
        toolboxKillExitCode != null && toolboxKillExitCode == 0
    }

    // Maps the exit code reported by the bootstrap script to a deploy error.
    internal fun startAgentDeployErrorFromExitCode(
        mainInstancePid: AtomicLong,
        isWindowsHost: AtomicBoolean,
        sshConnection: SshConnection,
        exitCode: Int?
    ): DeployError {
        // A null code, or any code not listed here, gives SshDeployFailed.
        return when (exitCode) {
            // Codes 54 and 55 carry a kill action only when a main-instance PID was recorded.
            // Otherwise they carry null.
            54 ->
                DeployError.ToolboxAppRunning(
                    mainInstancePid.get().takeIf { it != -1L }?.let { startAgentKillToolboxAction(isWindowsHost, sshConnection, it) }
                )

            // Same PID rule as code 54.
            55 ->
                DeployError.MalformedCliResponse(
                    mainInstancePid.get().takeIf { it != -1L }?.let { startAgentKillToolboxAction(isWindowsHost, sshConnection, it) }
                )

            // Maps code 82 to NoDiskSpace.
            82 ->
                DeployError.NoDiskSpace()

            // Maps code 83 to a DownloadError without a message.
            83 ->
                DeployError.DownloadError()

            // Maps code 84 to a LaunchError for toolbox-cli.
            84 ->
                DeployError.LaunchError("toolbox-cli")

            // Maps code 85 to SelfCheckError.
            85 ->
                DeployError.SelfCheckError()

            // Maps code 86 to JavaIsMissingError with the version string "21".
            86 ->
                DeployError.JavaIsMissingError("21")

            // Maps code 87 to UnsupportedOSError.
            87 ->
                DeployError.UnsupportedOSError()

            // Maps code 88 to UntarError.
            88 ->
                DeployError.UntarError()

            // Maps code 89 to TarMissing.
            89 ->
                DeployError.TarMissing()

            // Unlike code 83, this DownloadError carries a translated message.
            90 ->
                DeployError.DownloadError(trl("Toolbox Agent distribution is not available"))

            else ->
                DeployError.SshDeployFailed()
        }
    }

    /**
     * Runs one deploy attempt. The second step is launched into the agent connection scope and is
     * not awaited, while the third runs inside coroutineScope and is awaited. Only exceptions from
     * the awaited part reach startAgent's retry logic.
     */
    private suspend fun startAgentDeployEverything(
        deploymentSettings: DeploymentSettings,
        isWindowsHost: AtomicBoolean,
        sshConnection: SshConnection,
        agentConnectionScope: CoroutineScope,
        environmentId: String,
        deploymentTarget: DeploymentTarget,
        shouldRedeployMessage: AtomicReference<String>,
        variablesToSet: Map<String, String>,
        mayBePowershellCore: Ref.BooleanRef,
        exitCode: AtomicInteger,
        mainInstancePid: AtomicLong,
        possibleUrlsToDownload: Map<String, String>,
        agentState: MutableStateFlow<AgentState>,
        descriptionState: MutableStateFlow<EnvironmentDescription>,
    ): Pair<SshProcess, ConnectionDetails?> {
        // Passed to the third step, and whatever it holds once that scope completes is returned.
        val connectionDetails = Ref.ObjectRef<ConnectionDetails?>()

        // Without an explicit setting, interactive mode follows the host kind, so a WINDOWS target
        // means a PTY shell.
        val interactive = deploymentSettings.useInteractiveSsh ?: isWindowsHost.get()
        // Interactive mode runs no command and opens a shell instead. Non-interactive mode runs
        // the quoted oneliner through /bin/sh -c.
        val commandArray = if (interactive) {
            emptyArray<String>()
        } else {
            // On a Windows client each double quote in the oneliner is doubled before the
            // single-quoting. On other clients it is quoted as it is.
            arrayOf(
                "/bin/sh", "-c", if (OS.isWindows)
                    "'${DeployScripts.getPosixBootstrapScriptOneliner().replace("\"", "\"\"")}'"
                else
                    "'${DeployScripts.getPosixBootstrapScriptOneliner()}'"
            )
        }
        // The agent's port is later reached through this command's dynamic proxy.
        val command = sshConnection.executeCommand(
            commandArray,
            allocateDynamicProxy = true,
            allocatePty = interactive
        )
        // Launched in agentConnectionScope, so this step can outlive the current call, and a
        // failure here goes to that scope rather than to startAgent.
        agentConnectionScope.launch {
            // Runs alongside the third step on the same SSH process.
            startAgentDeployEverything2(
                command,
                environmentId,
                deploymentTarget,
                isWindowsHost,
                interactive,
                shouldRedeployMessage,
                this@SshToolboxAgentDeployer,
                variablesToSet,
            )

        }
        // Suspends until the third step and any children it starts in this scope finish. An
        // exception thrown here reaches startAgent, where a ShouldRedeployException causes the
        // single retry.
        coroutineScope {
            // Receives the same process and shared holders as the launched step, along with the
            // ConnectionDetails holder read below.
            startAgentDeployEverything3(
                command,
                shouldRedeployMessage,
                connectionDetails,
                mayBePowershellCore,
                exitCode,
                this@SshToolboxAgentDeployer,
                isWindowsHost,
                variablesToSet,
                environmentId,
                mainInstancePid,
                interactive,
                possibleUrlsToDownload,
                agentState,
                descriptionState,
                sshConnection,
            )

        }
        // The process is returned together with the connection details, which may be null.
        return command to connectionDetails.element
    }

}
