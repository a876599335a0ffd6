/*
 * Turns a pending self-update state into the next channel event. If the state allows proceeding in
 * the background, handle watches the background flag and, while the app is in the background,
 * checks every minute whether restart inhibitors are empty, returning an update request once they
 * are. Otherwise it returns an event that waits for the user.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.ApplicationBackgroundState
import com.jetbrains.toolbox.BackgroundTaskScheduler
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapLatest
import org.tinylog.kotlin.Logger

class SelfUpdatePendingStateWorker(
    private val backgroundTaskScheduler: BackgroundTaskScheduler,
    private val applicationRestartInhibitor: AppRestartInhibitor,
    private val backgroundState: ApplicationBackgroundState
) : ChannelStateWorker<ChannelState.SelfUpdatePending> {

    /**
     * Used as both the check period and the timeout of each scheduled run.
     */
    private val backgroundCheckPeriod = 1.minutes

    override val state = ChannelState.SelfUpdatePending::class

    override suspend fun handle(state: ChannelState.SelfUpdatePending): ChannelEvent =
        if (state.proceedOnceInBackground) {
            Logger.info("Self update is waiting for the background state")
            val update = ChannelEvent.Request.Update(state.channel.autoUpdate)

            backgroundState.isBackground
                .mapLatest { backgroundState ->
                    if (backgroundState) {
                        Logger.debug("The app is in the background. The next check is in $backgroundCheckPeriod.")
                        backgroundTaskScheduler.runUntilNotNull(
                            BackgroundTaskScheduler.TaskSchedule.Disabled,
                            BackgroundTaskScheduler.TaskSchedule.Strict(backgroundCheckPeriod),
                            timeout = backgroundCheckPeriod
                        ) {
                            Logger.debug("Checking whether the app is ready to restart")
                            // Null means some inhibitor still blocks the restart.
                            update.takeIf { applicationRestartInhibitor.restartBlockedBy.value.isEmpty() }
                        }
                    } else {
                        null
                    }
                }
                .filterNotNull().first()
                .also { Logger.info("Restarting to update the app") }
        } else {
            Logger.info("Self update is waiting for a user action")
            ChannelEvent.WaitForUserAction
        }
}
