/*
 * Turns an uninstall request for a channel into an Uninstalled or UninstallFailed event. Every
 * registered handler is asked first, and then the shared uninstaller removes the tool directory. A
 * handler that starts an external uninstaller, or a missing directory, skips that removal. Any
 * thrown error becomes a failure event unless the coroutine was cancelled.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import com.jetbrains.toolbox.tools.model.toToolInstance
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger

@Suppress("unused")
class UninstallStateWorker(
    private val handlers: List<ToolUninstallHandler>,
    private val uninstaller: ToolUninstaller,
) : ChannelStateWorker<ChannelState.Uninstalling> {

    /**
     * Handler results in this set let the loop go on; any other result ends the uninstall as a
     * failure.
     */
    private val noErrorDetectedStates = setOf(UninstallResult.Success, UninstallResult.UninstallerStarted, UninstallResult.NotSupported)

    override val state = ChannelState.Uninstalling::class

    override suspend fun handle(state: ChannelState.Uninstalling): ChannelEvent {
        return try {
            val toolInstance = state.toToolInstance()
            var uninstallerStarted = false

            // Handlers run in list order, and the first result outside the set returns at once, so
            // later handlers are not called.
            for (handler in handlers) {
                val result = handler.onUninstall(toolInstance)
                if (result == UninstallResult.UninstallerStarted) {
                    uninstallerStarted = true
                }

                if (result !in noErrorDetectedStates) {
                    return ChannelEvent.UninstallFailed(result)
                }
            }

            when {
                // This branch is checked first: once an external uninstaller has started, the
                // directory is left alone even when removal was requested.
                uninstallerStarted -> {
                    Logger.info("Uninstaller has started, `${state.channel.installationDirectory}` will not be removed.")
                    ChannelEvent.Uninstalled
                }
                !state.removeToolDirectory -> {
                    Logger.info("Tool directory `${state.channel.installationDirectory}` was missing, so its removal will be skipped.")
                    ChannelEvent.Uninstalled
                }
                else -> {
                    val result = uninstaller.uninstall(toolInstance)
                    if (result == UninstallResult.Success) ChannelEvent.Uninstalled else ChannelEvent.UninstallFailed(result)
                }
            }
        } catch (t: Throwable) {
            // If the coroutine was cancelled, this rethrows the cancellation instead of reporting
            // it as an uninstall failure.
            currentCoroutineContext().ensureActive()
            Logger.error(t, "Failed to uninstall ${state.channel.installationDirectory}")
            ChannelEvent.UninstallFailed(UninstallResult.UnknownFailure(t.message.orEmpty()))
        }
    }
}
