/*
 * Builds the restart-pending notice sent to an IDE when a channel has a newer build waiting, and
 * reacts to the IDE's answer. toApiNotification puts the target build id and version name both at
 * top level and inside an update payload. On acceptance, handle records a counter, then waits in
 * the given coroutine scope for the channel to return to idle and launches the tool that idle
 * state holds. Any other answer only logs the decline.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.toToolInstance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

internal class IntelliJUpdatePendingNotification(
  override val toolInstance: ToolInstance,
  private val channelId: ChannelId,
  private val build: ToolBuild,
  private val toolManager: ToolManager,
  private val processLauncher: ProcessLauncher,
  private val statisticsManager: StatisticsManager,
  private val processes: ProcessRunner,
  private val coroutineScope: CoroutineScope,
) : IntelliJNotification {

  /**
   * Route segment this notification is delivered under.
   */
  override val apiPath: String = "restart-notification"

  override fun toApiNotification(): IntelliJApiNotification {
    val buildNumber = build.build.id
    val versionName = build.version.name
    return IntelliJApiNotification(
      buildNumber,
      versionName,
      NotificationPayload(
        update = Update(
          buildNumber,
          versionName,
        ),
      ),
    )
  }

  override fun handle(response: IntelliJNotificationApiResponse) {
    // Only the exact status string "accepted" starts the restart; any other value, including a
    // different letter case, ends here with a log line.
    if (response.status != "accepted") {
      Logger.info("Restart of ${toolInstance.channel.installationDirectory} declined from IDE")
      return
    }

    // The counter records the move from the running instance's build number to the pending build's
    // id.
    statisticsManager.logger.logVararg(Fus.Counters.IdeIntegration.notification) {
      action = "restart"
      tool = toolInstance.tool.toolId
      from = toolInstance.tool.buildNumber
      to = build.build.id
    }

    // The restart runs asynchronously, so handle returns before the update or relaunch
    // finishes. The IDE closes itself once it accepts; the pending update then proceeds.
    coroutineScope.launch {
      Logger.info("Restarting ${toolInstance.channel.installationDirectory} after switching to ${build.version.name}")

      // A missing channel makes requireNotNull throw inside the launched coroutine, so nothing is
      // launched.
      val channelState = requireNotNull(toolManager.channelState[channelId]) { "Can't find any channel with id $channelId" }
      // Follow the channel state until it settles back to idle; that state holds the tool now
      // installed in the channel, which is the one launched.
      val updated = channelState.first {
        when (it) {
          is ChannelState.Idle -> return@first true
          is ChannelState.UpdateFailed -> Logger.error("Update of ${toolInstance.channel.installationDirectory} failed: ${it.reason}")
          else -> Logger.info("Waiting for IDE: ChannelState is currently $it")
        }
        false
      } as ChannelState.Idle
      Logger.info("Applied channel changes for ${toolInstance.channel.installationDirectory}.")
      processLauncher.launch(ToolParameters.of(updated.toToolInstance()))
    }
  }
}
