/*
 * Handles a channel in the Refreshing state and turns it into the next channel event. It first
 * requires the installation directory to exist. It then computes change options and passes the
 * tool through the refresh handlers in turn. A failing handler, or a failure in the whole
 * computation, is logged and gives an unchanged result instead of an exception, while coroutine
 * cancellation still propagates.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.ChangeOptionsCalculator
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.OsIntegration
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.hidden
import com.jetbrains.toolbox.tools.model.sortedTopologically
import com.jetbrains.toolbox.tools.model.toToolInstance
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okio.FileSystem
import org.tinylog.kotlin.Logger
import kotlin.reflect.KClass

internal class RefreshStateWorker(
  handlers: List<ToolRefreshHandler>,
  private val changeOptionsCalculator: ChangeOptionsCalculator,
  private val fileSystem: FileSystem,
) : ChannelStateWorker<ChannelState.Refreshing> {

  /**
   * Ordered once at construction, so every refresh applies the handlers in the same sequence.
   */
  private val handlers = handlers.sortedTopologically()

  override val state: KClass<ChannelState.Refreshing>
    get() = ChannelState.Refreshing::class

  override suspend fun handle(state: ChannelState.Refreshing): ChannelEvent {
    val tool = state.toToolInstance()

    // Check the tool directory before computing an update.
    val installationDirectory = state.channel.installationDirectory
    // A missing directory ends the refresh early with DirectoryMissing; no options are computed
    // and no handler runs.
    if (fileSystem.exists(installationDirectory).not()) {
      Logger.warn("Tool directory `$installationDirectory` is missing. Removing the tool.")
      return ChannelEvent.DirectoryMissing
    }

    return try {
      val options = changeOptionsCalculator.calculateOptions(state.toToolInstance())

      // Hidden tools skip every OsIntegration handler; if the tool is not an EphemeralTool the
      // cast throws and the outer catch reports no changes.
      val handlers = if ((state.tool as EphemeralTool).hidden) {
        handlers.filter { it is OsIntegration == false }
      } else {
        handlers
      }

      // Each handler gets the tool built so far plus the untouched starting tool; a handler that
      // throws leaves the accumulated tool as it was, and later handlers still run.
      val newTool = handlers.fold(tool) { newTool, handler ->
        try {
          handler.onRefresh(newTool, tool)
        } catch (e: Exception) {
          // Rethrows if the coroutine was cancelled, so cancellation is not logged and swallowed
          // as an ordinary handler failure.
          currentCoroutineContext().ensureActive()
          Logger.error(e, "Failed to execute ${handler::class.simpleName}")
          newTool
        }
      }

      ChannelEvent.Refreshed(newTool, options)
    } catch (e: Exception) {
      currentCoroutineContext().ensureActive()
      Logger.error(e, "Failed to compute update for ${state.tool}")
      ChannelEvent.Refreshed(tool, ChangeOptions.noChanges)
    }
  }
}
