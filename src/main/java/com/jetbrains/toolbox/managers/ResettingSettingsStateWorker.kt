/*
 * Resets a tool's settings by folding its instance through the ResetToolSettingsHandler list
 * sorted by priority. A handler that throws is logged and skipped, leaving the tool unchanged, and
 * the channel always ends with Completed.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ResetToolSettingsHandler
import com.jetbrains.toolbox.tools.model.toToolInstance
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger
import kotlin.reflect.KClass

internal class ResettingSettingsStateWorker(
  handlers: List<ResetToolSettingsHandler>,
) : ChannelStateWorker<ChannelState.ResettingSettings> {

  /**
   * Highest priority first; each handler sees the tool returned by the one before.
   */
  private val handlers = handlers.sortedBy { it.priority }

  override val state: KClass<ChannelState.ResettingSettings>
    get() = ChannelState.ResettingSettings::class

  override suspend fun handle(state: ChannelState.ResettingSettings): ChannelEvent {
    Logger.debug("Reset settings of '${state.channel.installationDirectory}'")
    val toolInstance = handlers.fold(state.toToolInstance()) { tool, handler ->
      try {
        handler.resetSettings(tool)
      } catch (e: Exception) {
        // Rethrows if the coroutine was cancelled, so cancellation is not mistaken for a failed
        // handler and skipped.
        currentCoroutineContext().ensureActive()
        Logger.error(e, "Failed to reset settings of tool='${state.channel.installationDirectory}' with ${handler::class.simpleName}")
        tool
      }
    }
    // Takes both channel and tool from the folded result, so any change a handler made to either
    // is kept.
    return ChannelEvent.Completed(toolInstance.channel, toolInstance.tool)
  }
}
