/*
 * Decides whether work on an enterprise-managed IntelliJ-based tool may run, based on how the
 * running tool answers a restart notification. canProceed asks the notifier, waits for a closed
 * tool's process to exit and returns a ProceedResponse. runWithToolRelaunchingIfNeeded uses that
 * pair either to return the fallback without running the block, or to run the block and then
 * relaunch the tool when it was closed for the work.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolRestartNotifier
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import org.tinylog.kotlin.Logger
import kotlin.time.Duration.Companion.seconds

class EnterpriseIntelliJToolRestarter(
    private val enterpriseIntelliJToolRestartNotifier: EnterpriseIntelliJToolRestartNotifier,
    private val processes: ProcessRunner,
    private val processLauncher: ProcessLauncher,
) {
    /**
     * Returns fallback without invoking block when canProceed says no; otherwise returns block's
     * result or rethrows its exception.
     */
    suspend fun <T> runWithToolRelaunchingIfNeeded(
        toolInstance: ToolInstance,
        updates: EnterpriseToolUpdates,
        fallback: T,
        block: suspend () -> T
    ): T {
        // The relaunch decision is fixed here, before block runs, so block cannot change whether
        // the tool is relaunched.
        val (canProceed, shouldRelaunchTool) = canProceed(toolInstance, updates)
        if (!canProceed) {
            Logger.info("Can't run execution block due to the running IDE (${toolInstance.channel.displayNameWithVersion(toolInstance.tool)})")
            return fallback
        }

        return try {
            block()
        } finally {
            // Relaunch runs whether block returns or throws, so the tool is not left closed.
            if (shouldRelaunchTool) {
                Logger.info("Restarting ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
                processLauncher.launch(ToolParameters.of(toolInstance))
            }
        }
    }

    /**
     * Outcomes: skipped gives (false, false); closed and the wait succeeds gives (true, true);
     * closed but the wait throws gives (false, false); any other response gives (true, false).
     */
    internal suspend fun canProceed(toolInstance: ToolInstance, updates: EnterpriseToolUpdates): ProceedResponse {
        val restartResponse = enterpriseIntelliJToolRestartNotifier.notifyOfRestartNecessity(toolInstance, updates)
        Logger.info { "Tool ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)} response to restart notification: $restartResponse." }

        if (restartResponse.isSkipped()) {
            return ProceedResponse(false, false)
        }

        if (restartResponse.isClosed()) {
            // Relies on isClosed() being true only for the Closed response type; otherwise this
            // cast throws.
            val pid = (restartResponse as EnterpriseIntelliJToolRestartNotifier.IntelliJToolResponse.Closed).pid

            Logger.info("Waiting for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)} with PID=$pid to exit")

            try {
                // Waits up to 10 seconds for the process to exit; any exception from the wait is
                // treated as the tool still running.
                processes.waitForPid(pid, 10.seconds, false)
            } catch (e: Exception) {
                Logger.warn("${toolInstance.channel.displayNameWithVersion(toolInstance.tool)} with PID=$pid is still running. We are not proceeding with TBE plugins installation")
                return ProceedResponse(false, false)
            }
        }

        // shouldRelaunchTool is true only when the tool was closed and its process exited, so a
        // tool that was never closed is not started.
        return ProceedResponse(true, restartResponse.isClosed())
    }

    /**
     * canProceed gates running the block; shouldRelaunchTool asks for a relaunch once it ends.
     */
    data class ProceedResponse(val canProceed: Boolean, val shouldRelaunchTool: Boolean)
}
