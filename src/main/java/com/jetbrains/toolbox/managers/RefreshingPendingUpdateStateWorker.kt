/*
 * Re-checks for an update while an update is pending, sending the channel back to Refreshed when a
 * newer build is offered and otherwise ending with Completed.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.ChangeOptionsCalculator
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.toToolInstance
import org.tinylog.kotlin.Logger
import kotlin.reflect.KClass

internal class RefreshingPendingUpdateStateWorker(
  private val changeOptionsCalculator: ChangeOptionsCalculator,
) : ChannelStateWorker<ChannelState.RefreshingPendingUpdate> {

  override val state: KClass<ChannelState.RefreshingPendingUpdate>
    get() = ChannelState.RefreshingPendingUpdate::class

  override suspend fun handle(state: ChannelState.RefreshingPendingUpdate): ChannelEvent {
    // Check for an update once again against the current build,
    // falling back to the known change options on failure.
    val options = try {
      changeOptionsCalculator.calculateOptions(state.toToolInstance())
    } catch (e: Exception) {
      Logger.error(e, "Failed to compute update for ${state.tool}")
      state.changeOptions
    }

    val update = options.update
    // Elvis binds tighter than >, so a null update or id gives -1 and falls through to Completed;
    // Refreshed is returned only when the offered build id compares greater than the current
    // build's id.
    if (update?.build?.build?.id?.let { it.compareTo(state.build.build.id) } ?: -1 > 0) {
      return ChannelEvent.Refreshed(state.toToolInstance(), options)
    }

    return ChannelEvent.Completed(channel = state.channel, tool = state.tool)
  }
}
