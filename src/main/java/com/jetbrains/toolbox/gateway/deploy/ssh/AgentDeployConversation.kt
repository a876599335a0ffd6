package com.jetbrains.toolbox.gateway.deploy.ssh

import com.jetbrains.toolbox.agent.ConnectionDetails
import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentTarget
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.gateway.ssh.SshConnection
import com.jetbrains.toolbox.gateway.ssh.SshProcess
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.i18n.notr
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger

/*
 * The conversation with the bootstrap on the remote side. The app writes the deploy script to the
 * ssh process's input (the bootstrap decodes it up to `~END BOOTSTRAP` and runs it); the script then
 * reports on its output, one marker a line:
 *   ~OS <name>                      the remote system (`Windows` turns the Windows forms on)
 *   ~STATUS <text>                  what it is doing, shown as the environment's description
 *   ~DOWNLOAD FILE <url> <path>     asks for a file the app fetches and uploads, answered with
 *                                   `~END DOWNLOAD FILE <url>` on its input
 *   ~MAIN INSTANCE PID <pid>        an app that runs there (exit code 54 offers to end it)
 *   ~REDEPLOY <reason>              the deploy starts again
 *   ~EXIT CODE <code>               it stops with one of the codes of startAgentDeployErrorFromExitCode
 *   ~RESULT: <json>                 the agent runs; its connection details follow
 */

private const val OS_MARKER = "~OS "
private const val STATUS_MARKER = "~STATUS "
private const val DOWNLOAD_MARKER = "~DOWNLOAD FILE "
private const val PID_MARKER = "~MAIN INSTANCE PID "
private const val REDEPLOY_MARKER = "~REDEPLOY "
private const val EXIT_CODE_MARKER = "~EXIT CODE "
private const val RESULT_MARKER = "~RESULT: "

private val json = Json { ignoreUnknownKeys = true }

/**
 * Hands the deploy script to the remote side: typed into the shell in the interactive form, or
 * written to the bootstrap that the ssh command runs; then logs what the remote side reports on its
 * error output.
 */
internal suspend fun startAgentDeployEverything2(
    command: SshProcess,
    environmentId: String,
    deploymentTarget: DeploymentTarget,
    isWindowsHost: AtomicBoolean,
    interactive: Boolean,
    shouldRedeployMessage: AtomicReference<String>,
    deployer: SshToolboxAgentDeployer,
    variablesToSet: Map<String, String>,
) {
    Logger.info("Deploying the agent to $environmentId (target $deploymentTarget, ${if (interactive) "interactive" else "command"} mode)")
    if (interactive) {
        deployer.deployInInteractiveMod(isWindowsHost.get(), isCmd = true, command, variablesToSet)
        // On Windows the typed line starts only the bootstrap, which then reads the script.
        if (isWindowsHost.get()) deployer.deployInCommandMode(true, command, variablesToSet)
    } else {
        deployer.deployInCommandMode(isWindowsHost.get(), command, variablesToSet)
    }
    command.getErrorOutput().collect { line ->
        Logger.debug { "Agent deploy to $environmentId, stderr: ${deployer.stripEscapeSequences(line)}" }
    }
    shouldRedeployMessage.get()?.let { Logger.info("Agent deploy to $environmentId ended for a redeploy: $it") }
}

/**
 * Follows the script's reports until the agent's connection details arrive (they land in
 * [connectionDetails]); a stop, an ended output or a redeploy request ends it with its error.
 */
internal suspend fun startAgentDeployEverything3(
    command: SshProcess,
    shouldRedeployMessage: AtomicReference<String>,
    connectionDetails: Ref.ObjectRef<ConnectionDetails?>,
    mayBePowershellCore: Ref.BooleanRef,
    exitCode: AtomicInteger,
    deployer: SshToolboxAgentDeployer,
    isWindowsHost: AtomicBoolean,
    variablesToSet: Map<String, String>,
    environmentId: String,
    mainInstancePid: AtomicLong,
    interactive: Boolean,
    possibleUrlsToDownload: Map<String, String>,
    agentState: MutableStateFlow<AgentState>,
    descriptionState: MutableStateFlow<EnvironmentDescription>,
    sshConnection: SshConnection,
) {
    Logger.debug { "Waiting for the deploy script of $environmentId (${variablesToSet.size} variables, interactive: $interactive)" }
    val result = command.getOutput().firstOrNull { rawLine ->
        val line = deployer.stripEscapeSequences(rawLine)
        when {
            line.startsWith(RESULT_MARKER) -> {
                connectionDetails.element = json.decodeFromString<ConnectionDetails>(line.removePrefix(RESULT_MARKER))
                Logger.info("Agent on $environmentId listens on ${connectionDetails.element?.listenOn?.presentableAddress}")
            }
            line.startsWith(OS_MARKER) -> {
                val os = line.removePrefix(OS_MARKER).trim()
                isWindowsHost.set(os.equals("Windows", ignoreCase = true))
                mayBePowershellCore.element = os.contains("PowerShell", ignoreCase = true)
            }
            line.startsWith(STATUS_MARKER) ->
                descriptionState.value = EnvironmentDescription.General(notr(line.removePrefix(STATUS_MARKER)))
            line.startsWith(DOWNLOAD_MARKER) -> {
                val (url, remotePath) = line.removePrefix(DOWNLOAD_MARKER).split(' ', limit = 2)
                deployer.handleDownloadRequest(
                    url, remotePath, possibleUrlsToDownload, agentState, descriptionState, sshConnection, command, isWindowsHost.get(),
                )
            }
            line.startsWith(PID_MARKER) -> line.removePrefix(PID_MARKER).trim().toLongOrNull()?.let(mainInstancePid::set)
            line.startsWith(REDEPLOY_MARKER) -> {
                val reason = line.removePrefix(REDEPLOY_MARKER)
                shouldRedeployMessage.set(reason)
                throw SshToolboxAgentDeployer.ShouldRedeployException(reason)
            }
            line.startsWith(EXIT_CODE_MARKER) -> {
                val code = line.removePrefix(EXIT_CODE_MARKER).trim().toIntOrNull() ?: Int.MAX_VALUE
                exitCode.set(code)
                throw deployer.startAgentDeployErrorFromExitCode(mainInstancePid, isWindowsHost, sshConnection, code)
            }
            else -> Logger.debug { "Agent deploy to $environmentId: $line" }
        }
        connectionDetails.element != null
    }
    if (result == null) {
        throw deployer.errorFromProvider(command)
            ?: deployer.startAgentDeployErrorFromExitCode(mainInstancePid, isWindowsHost, sshConnection, exitCode.get())
    }
}
