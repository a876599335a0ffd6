package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * The default methods below only need coroutineScope, snackbarManager and i18n, so implementations
 * get both launch-error snackbars without overriding them.
 */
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

  fun install(toolId: String, displayVersion: String, channelId: String, trackId: String, updateRatherThanInstall: Boolean)
  fun installLocalCounterpart(toolId: String)
  fun updateApplication(toolId: String)
  fun updateAll()
  fun scheduleApplicationsListRefresh()

  fun launchSetupWizard(toolId: String, displayVersion: String): Job
  fun launchTool(
    displayName: String,
    displayVersion: String,
    invokedWithToolbox: Boolean = false,
    runAsMode: RunAsMode? = null,
    customCommand: Boolean? = null
  ): Deferred<Unit>
  fun launchTool(toolPath: Path, extraArgs: List<String>, runAsMode: RunAsMode): Deferred<Unit>

  fun shutdownTool(toolId: String, orderlyShutdown: Boolean = false)
  suspend fun canUninstall(toolId: String): UninstallResult
  fun uninstall(toolId: String)
  fun cancel(toolId: String)
  fun skipUpdate(toolId: String, updateVersion: String)
  fun updateToSkipped(toolId: String)
  fun downgrade(toolId: String)
  fun revealed(toolId: String)
  fun reorderTools(fromIndex: Int, toIndex: Int)
  fun showLogs(toolId: String)

  /**
   * A null toolVersion selects the message without a version; any other value, even an empty
   * string, is shown in the versioned message.
   */
  fun showDisabledToolLaunchError(toolName: String, toolVersion: String? = null) {
    // The text is built inside the coroutine, so i18n.value is read when it runs, not when this is
    // called.
    coroutineScope.launch {
      with(snackbarManager) {
        val text = when (toolVersion) {
          null -> i18n.value.tr(
            "{{appName}} is outdated and cannot be launched. Update the tool to the latest version.",
            "appName" to toolName
          )
          else -> i18n.value.tr(
            "{{appName}} {{version}} is outdated and cannot be launched. Update the tool to the latest version.",
            "appName" to toolName, "version" to toolVersion
          )
        }
        showSnackbar(inAppNotification(text = text))
      }
    }
  }

  fun showGenericLaunchError(toolName: String, toolVersion: String, error: Throwable) {
    // The log is written right away on the caller's thread; only the snackbar waits for
    // coroutineScope.
    Logger.warn(error, "Failed to launch $toolName $toolVersion")

    // If the error has no message, the text falls back to the one without an error part.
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

    // The text was already built above, so a later change to i18n does not affect it.
    coroutineScope.launch {
      with(snackbarManager) {
        showSnackbar(inAppNotification(text = text))
      }
    }
  }
}
