/*
 * Polls whether the installation behind a pending update can be uninstalled and turns the answer
 * into a channel event. Each round waits a second and then asks the uninstaller. A clear answer
 * requests the update, and a running process is waited on before the next check. An unwritable
 * directory fails the update. Any other status ends the wait only when it differs from the reason
 * the state was entered with, and the loop exits only through a return.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.toLocalizableString
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstance

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.delay
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull

import org.tinylog.kotlin.Logger

class UpdatePendingStateWorker(
    private val toolUninstaller: ToolUninstaller,
    private val processes: ProcessRunner
) : ChannelStateWorker<ChannelState.UpdatePending> {

    override val state = ChannelState.UpdatePending::class

    override suspend fun handle(state: ChannelState.UpdatePending): ChannelEvent {
        Logger.info("Checking whether pending update for ${state.channel.installationDirectory} can be installed. Initial reason is ${state.reason}")

        do {
            // The delay comes before every check, the first included, and also after a running
            // process has been waited on.
            delay(1.seconds)
            when (val uninstallStatus = toolUninstaller.canUninstall(state.toToolInstance())) {
                UninstallResult.Success -> {
                    return ChannelEvent.Request.Update(false)
                }

                is UninstallResult.Running -> {
                    // The overall wait is capped at ten seconds. `runInterruptible` lets coroutine
                    // cancellation interrupt the blocking pid wait. An `IllegalStateException`
                    // from it is swallowed, so the loop simply checks again.
                    withTimeoutOrNull(10.seconds) {
                        try {
                            runInterruptible {
                                processes.waitForPid(uninstallStatus.pid.value, 5.seconds)
                            }
                        } catch (e: IllegalStateException) {
                            // ignored, the uninstall status is checked again
                        }
                    }

                    continue
                }

                is UninstallResult.DirectoryIsNotWritable -> {
                    Logger.error("Can't update ${state.channel.displayNameWithVersion(state.tool)} to ${state.build.build.id.toString()}: '${state.directory}' is not writable")
                    return ChannelEvent.Failed(uninstallStatus.toLocalizableString(""))
                }

                else -> {
                    // If the status equals the initial reason, the loop keeps polling. For
                    // example, entered with reason X, a check returning X waits another second,
                    // while one returning Y yields `UninstallFailed(Y)`.
                    if (state.reason != uninstallStatus) {
                        Logger.info("Update for ${state.channel.installationDirectory} is pending: $uninstallStatus")
                        return ChannelEvent.UninstallFailed(reason = uninstallStatus)
                    }
                }
            }
        } while (true)
    }


}
