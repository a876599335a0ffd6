/*
 * Turns a failed or cancelled update into an UpdatePostponed event that records the build id and
 * the reason. A failure gets a retry time taken from the clock plus the postpone duration in the
 * current settings. A cancellation gets no time at all. The when expression covers both reason
 * kinds, so every UpdateFailed state yields an event.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.FailedUpdate
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock
import org.tinylog.kotlin.Logger

@Suppress("unused")
class UpdateFailedStateWorker(
    private val settings: StateFlow<SelfSettings>,
    private val clock: Clock,
) : ChannelStateWorker<ChannelState.UpdateFailed> {

    override val state = ChannelState.UpdateFailed::class

    override suspend fun handle(state: ChannelState.UpdateFailed): ChannelEvent {
        return when (val reason = state.reason) {
            is FailedUpdate.Reason.Failed -> {
                // The settings flow is read on each call, so a changed duration applies to the
                // next failure without restarting anything.
                val postponeUntil = settings.value.internal.failedUpdatePostponeDuration
                Logger.info("Updating ${state.channel.displayNameWithVersion(state.tool)} to ${state.build.displayName} has failed, postponing by $postponeUntil")
                // The retry time is now plus the duration; for example, a failure at 10:00 with a
                // 6-hour setting can be retried at 16:00.
                ChannelEvent.UpdatePostponed(
                    FailedUpdate(
                        state.build.build.id,
                        clock.now() + postponeUntil,
                        reason,
                    )
                )
            }
            is FailedUpdate.Reason.Cancelled -> {
                Logger.info("Updating ${state.channel.displayNameWithVersion(state.tool)} to ${state.build.displayName} has been cancelled, postponing indefinitely")
                // A null time marks the postponement as having no end, unlike the timed
                // postponement for failures.
                ChannelEvent.UpdatePostponed(
                    FailedUpdate(
                        state.build.build.id,
                        null,
                        reason,
                    )
                )
            }
        }
    }
}
