/*
 * Chooses the next event for a channel in the idle state. Its checks run in order and the first
 * match wins: pending deletion, then a ready automatic update, then a postponed failed update,
 * otherwise completion. The connection and restart lambdas are read fresh on each call.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.manager.tool.ToolCleanupManager
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlin.reflect.KClass
import kotlinx.coroutines.delay
import kotlinx.datetime.Clock
import org.tinylog.kotlin.Logger

class IdleStateWorker(
    private val isUnrestrictedConnection: () -> Boolean,
    private val isRestartRequested: () -> Boolean,
    private val toolCleanupManager: ToolCleanupManager,
    private val clock: Clock,
) : ChannelStateWorker<ChannelState.Idle> {
    override val state: KClass<ChannelState.Idle> = ChannelState.Idle::class

    override suspend fun handle(state: ChannelState.Idle): ChannelEvent = when {
        // Deletion is checked first, so an uninstall request wins even when an automatic update
        // would otherwise apply.
        toolCleanupManager.toBeDeleted(state) -> {
            Logger.debug("Local counterpart ${displayNameWithVersion(state.channel, state.tool as EphemeralTool)} is set for deletion")
            ChannelEvent.Request.Uninstall
        }

        // Because && short-circuits, the connection and restart lambdas run only when auto-update
        // is on and the change is ready to apply.
        state.channel.autoUpdate && state.changeOptions.isReadyToAutoApply && isUnrestrictedConnection() && !isRestartRequested() -> ChannelEvent.Request.Update(
            true
        )

        // A failed update is looked at again once its postponement ends.
        state.changeOptions.status == ChangeOptions.Status.Postponed && state.channel.updateFilter.failedUpdate?.shouldPostponeUntil != null -> {
            // Suspends for the time left until the postponement ends, so an end five minutes away
            // waits five minutes; an end already past gives a non-positive duration, and delay
            // then returns at once.
            delay(state.channel.updateFilter.failedUpdate.shouldPostponeUntil - clock.now())
            ChannelEvent.Refresh
        }

        else -> ChannelEvent.Completed(state.channel, state.tool)
    }
}
