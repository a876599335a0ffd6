/*
 * Handles the CheckingForUpdates channel state: it requests a fresh remote feed, waits briefly for
 * it, and recalculates change options for the tool instance built from the state. It returns a
 * Refreshed event, carrying the new options when their update differs from the state's and the
 * original options otherwise, so a logged feed or calculation failure falls back to the target
 * build already chosen.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.ChangeOptionsCalculator
import com.jetbrains.toolbox.RemoteApplicationsAccess
import com.jetbrains.toolbox.ResultException
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.toToolInstance
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import com.jetbrains.toolbox.withAppendedLogPrefix
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import org.tinylog.kotlin.Logger
import kotlin.reflect.KClass
import kotlin.time.Duration.Companion.seconds

/**
 * Calculates the update to use
 */
internal class CheckingForUpdatesStateWorker(
    private val remoteApplicationsAccess: RemoteApplicationsAccess,
    private val availableToolProvider: AvailableToolProvider,
    private val changeOptionsCalculator: ChangeOptionsCalculator,
) : ChannelStateWorker<ChannelState.CheckingForUpdates> {

    override val state: KClass<ChannelState.CheckingForUpdates>
        get() = ChannelState.CheckingForUpdates::class

    override suspend fun handle(state: ChannelState.CheckingForUpdates): ChannelEvent {
        // Log lines written inside this block carry the channel's installation directory as an
        // added prefix.
        return withAppendedLogPrefix(state.channel.installationDirectory.toString()) {
            val toolInstance = state.toToolInstance()
            try {
                Logger.debug("Checking for new builds before installing the tool.")
                // Update the remote feed to check for new versions before installing a tool.
                remoteApplicationsAccess.updateRemoteFeed()

                // Remote feed is fetched asynchronously. We need to await its update.
                withTimeoutOrNull(1.seconds) {
                    // Waiting is capped at one second; on timeout the call yields null and the
                    // options are calculated against whatever feed is present.
                    availableToolProvider.awaitRemoteFeedUpdate()
                }

                val options = changeOptionsCalculator.calculateOptions(toolInstance)
                // Only the update part of the options is compared; for example, a recalculated
                // update with a different build replaces the target, while an equal update keeps
                // the original options.
                if (options.update != state.changeOptions.update) {
                    Logger.info(
                        "New build found. ${
                            getBuildId(options)
                        } will be installed instead of ${
                            getBuildId(state.changeOptions)
                        }"
                    )
                    return@withAppendedLogPrefix ChannelEvent.Refreshed(toolInstance, options)
                }
            } catch (e: ResultException) {
                Logger.error("Failed to update remote feed: ${e.message}")
            } catch (e: Exception) {
                // Rethrows if the coroutine was cancelled, so a cancellation is not logged as a
                // feed failure and swallowed.
                currentCoroutineContext().ensureActive()
                Logger.error(e, "Failed to update remote feed")
            }
            Logger.debug("No updates found. Proceeding with the target build(${getBuildId(state.changeOptions)}).")
            ChannelEvent.Refreshed(toolInstance, state.changeOptions)
        }
    }

    /**
     * Null when there is no update or any nested build is missing, and the log messages then print
     * null.
     */
    private fun getBuildId(changeOptions: ChangeOptions) = changeOptions.update?.build?.build?.id
}
