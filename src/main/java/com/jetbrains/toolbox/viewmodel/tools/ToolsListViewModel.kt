/*
 * Defines what a tools list screen relies on: read-only state flows for installed and available
 * tools, subscriptions, license UI and channels being opened, plus actions that install, update,
 * launch, stop and uninstall tools by channel or tool id. The two default methods share one
 * pattern. Each turns a launch failure into a message translated with the current i18n value and
 * posts it as an in-app snackbar on coroutineScope, so implementers only supply those three
 * properties.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okio.Path
import org.tinylog.kotlin.Logger

interface ToolsListViewModel {
  val isRemote: Boolean

  val i18n: StateFlow<I18n>
  val coroutineScope: CoroutineScope
  val snackbarManager: SnackbarManager
  val installed: StateFlow<DisplayedInstalledTools>
  val available: StateFlow<DisplayedAvailable>
  val licenseUIEnabled: StateFlow<Boolean>
  val currentlyOpening: StateFlow<Set<ChannelId>>
  val availableSubscriptions: StateFlow<DisplayedAvailableSubscriptions>

  fun install(toolId: ToolId, toolName: String, stableVersionName: String, latestBuildNumber: BuildNumber, isUnmanaged: Boolean)
  fun installLocalCounterpart(channelId: ChannelId)
  fun updateApplication(channelId: ChannelId)
  fun updateAll()
  fun scheduleApplicationsListRefresh()

  fun launchSetupWizard(channelId: ChannelId, toolId: ToolId): Job
  fun launchTool(
    channelId: ChannelId,
    toolId: ToolId,
    wait: Boolean = false,
    runAs: RunAsMode = RunAsMode.RunAsUser,
    runInSplitMode: Boolean? = null
  ): Deferred<Unit>
  fun launchTool(executable: Path, arguments: List<String>, runAsMode: RunAsMode): Deferred<Unit>

  fun shutdownTool(channelId: ChannelId, force: Boolean = false)
  suspend fun canUninstall(channelId: ChannelId): UninstallResult
  fun uninstall(channelId: ChannelId)
  fun cancel(channelId: ChannelId)
  fun skipUpdate(channelId: ChannelId, buildNumber: BuildNumber)
  fun updateToSkipped(channelId: ChannelId)
  fun downgrade(channelId: ChannelId)
  fun revealed(toolId: ToolId)
  fun reorderTools(fromIndex: Int, toIndex: Int)
  fun showLogs(channelId: ChannelId)

  /**
   * The message depends on whether a version is given: toolName "Foo" with toolVersion "1.2" gives
   * "Foo 1.2 is outdated...", and with null just "Foo is outdated...". The text is translated
   * inside the launched coroutine.
   */
  fun showDisabledToolLaunchError(toolName: String, toolVersion: String? = null) {
    coroutineScope.launch {
      with(snackbarManager) {
        val text = when (toolVersion) {
          // The label points the i18n lookup at this view model, because the with block makes
          // snackbarManager the implicit receiver.
          null -> this@ToolsListViewModel.i18n.value.tr(
            "{{appName}} is outdated and cannot be launched. Update the tool to the latest version.",
            "appName" to toolName
          )
          else -> this@ToolsListViewModel.i18n.value.tr(
            "{{appName}} {{version}} is outdated and cannot be launched. Update the tool to the latest version.",
            "appName" to toolName, "version" to toolVersion
          )
        }
        showSnackbar(inAppNotification(message = text))
      }
    }
  }

  fun showGenericLaunchError(toolName: String, toolVersion: String, error: Throwable) {
    Logger.warn(error, "Failed to launch $toolName $toolVersion")

    // A null error message falls back to the shorter text. Otherwise the message is appended, as
    // in "Failed to launch Foo 1.2: Access denied". Unlike the disabled-tool case, the text is
    // built before the coroutine starts.
    val text = error.message?.let {
      i18n.value.tr(
        "Failed to launch {{appName}} {{version}}: {{error}}",
        "appName" to toolName,
        "version" to toolVersion,
        "error" to it
      )
    } ?: i18n.value.tr(
      "Failed to launch {{appName}} {{version}}",
      "appName" to toolName,
      "version" to toolVersion
    )

    // The snackbar is posted asynchronously, so this method returns right after logging.
    coroutineScope.launch {
      with(snackbarManager) {
        showSnackbar(inAppNotification(message = text))
      }
    }
  }
}
