/*
 * Launches a thin client for an IntelliJ counterpart and reports progress through a state flow.
 * The tool channel is either installed or looked up first, and `launch` returns at once with the
 * channel id and a flow that starts at Starting. A coroutine on the injected scope then waits for
 * the channel to become idle and starts the process with the join link and optional token. When a
 * termination callback is given, it also polls the process until it exits.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.jbclient.JBClientManager.JBClientLaunchStage
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessParameters
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.State
import java.net.URI
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import org.tinylog.kotlin.Logger

internal class JBClientManagerImpl(
    private val toolManager: ToolManager,
    private val processLauncher: ProcessLauncher,
    private val toolCounterpartManager: ToolCounterpartManager,
    private val coroutineScope: CoroutineScope,
) : JBClientManager {

    override suspend fun launch(
        version: ToolCounterpart.IntelliJToolCounterpart,
        joinLink: URI,
        token: String?,
        installIfMissing: Boolean,
        timeout: Duration,
        processTerminationAction: (() -> Unit)?,
    ): Pair<ChannelId?, StateFlow<JBClientLaunchStage>> {
        // `listOfNotNull` drops a null token, so without a token the arguments are just
        // "thinClient" and the join link.
        val args = listOfNotNull(
            "thinClient",
            joinLink.toString(),
            token?.let { "--one-time-token=$it" }
        )

        // `install` yields the pair destructured below, flagging whether an install is under way;
        // a tool found by `findTool` is never flagged as installing; null means no channel could
        // be resolved.
        val result: Pair<Boolean, ChannelId>? = if (installIfMissing) {
            toolCounterpartManager.install(version)
        } else toolCounterpartManager.findTool(version)?.let {
            false to it
        }
        if (result == null) {
            Logger.error("No JBClient $version found to launch")
            // No coroutine is started here, so the caller gets a null channel and a flow already
            // fixed at Finished(false).
            return null to SingleStateFlow(JBClientLaunchStage.Finished(false))
        }
        val (isInstalling, channelId) = result

        // The flow is created before the background work, so the caller returned below can observe
        // every transition from Starting onward.
        val launchStage = MutableStateFlow<JBClientLaunchStage>(JBClientLaunchStage.Starting)
        coroutineScope.launch {
            if (isInstalling) {
                // Downloading is shown only when the install call reported an install in progress;
                // otherwise the flow goes straight from Starting to Finished.
                launchStage.value = JBClientLaunchStage.Downloading
            }
            // The channel state comes from the tool manager's map; a missing key ends the launch
            // as Finished(false).
            val channelState = toolManager.state[channelId]
            if (channelState == null) {
                Logger.error("No JBClient $version found to launch")
                launchStage.value = JBClientLaunchStage.Finished(false)
                return@launch
            }

            Logger.info("Waiting JBClient $version (channelId=$channelId) to be ready")
            // `waitFor` returns null both on timeout and when the channel reaches a terminal
            // state, and both cases end as Finished(false).
            val idleState = channelState.waitFor(timeout)
            if (idleState == null) {
                Logger.warn("Waiting for JBClient $version to be ready timed out")
                launchStage.value = JBClientLaunchStage.Finished(false)
                return@launch
            }

            // Builds at or above the threshold, e.g. 232.8660 or 233.1, get
            // `JBC_SEPARATE_CONFIG=true`, while an older build such as 231.9000 gets no extra
            // variables.
            val extraEnvVars = if (version.build >= ClientVersionWithProcessPerConnectionSupport) {
                mapOf("JBC_SEPARATE_CONFIG" to "true")
            } else {
                emptyMap()
            }

            Logger.info("Launching JBClient $version (channelId=$channelId)")
            try {
                val process =
                    processLauncher.launch(
                        ToolParameters.asClient(idleState.tool, idleState.channel),
                        ProcessParameters(
                            arguments = args,
                            additionalEnvironment = extraEnvVars
                        )
                    )

                // Without a callback, nothing needs the process handle, so a successful launch
                // call is enough to report success.
                if (processTerminationAction == null) {
                    launchStage.value = JBClientLaunchStage.Finished(true)
                    return@launch
                }

                // A null process still counts as a success here, but no exit watcher can be
                // started.
                if (process == null) {
                    Logger.warn("Client launch didn't return a process, some features will not work!")
                    launchStage.value = JBClientLaunchStage.Finished(true)
                    return@launch
                }

                // Liveness is checked once a second on the IO dispatcher, so the callback runs up
                // to about a second after the process exits.
                coroutineScope.launch(Dispatchers.IO) {
                    while (isActive && process.isAlive) {
                        delay(1.seconds)
                    }
                    processTerminationAction()
                }
                // Success is reported as soon as the watcher is started, not when the process
                // exits.
                launchStage.value = JBClientLaunchStage.Finished(true)
            } catch (t: Exception) {
                // Any exception from the launcher becomes Finished(false) instead of escaping the
                // coroutine.
                Logger.error(t, "Failed to launch JBClient $version (channelId=$channelId)")
                launchStage.value = JBClientLaunchStage.Finished(false)
            }
        }
        return channelId to launchStage
    }

    // Waits until the channel becomes terminal or idle; yields the idle state, or null on timeout or a terminal state
    private suspend inline fun StateFlow<State>.waitFor(timeout: Duration): ChannelState.Idle? =
        withTimeoutOrNull(timeout) {
            // `first` suspends until Idle or Terminal appears, and the safe cast turns a Terminal
            // state into null.
            first { it is ChannelState.Terminal || it is ChannelState.Idle } as? ChannelState.Idle
        }

    companion object {
        //Depending on the client version, the launcher sets a different set of env variables
        internal val ClientVersionWithProcessPerConnectionSupport = BuildNumber("232.8660")
    }
}
