/*
 * Renders the controls for one installed tool inside a caller's row. When an update item exists
 * and the tool is idle, it binds the update hotkey for the focused tool, shows a failure notice
 * for postponed updates, and draws an update button with a spoken label naming the tool and
 * version. It then builds optional quit and force-quit actions for gateway mode and hands them,
 * with the caller's callbacks and shared menu state, to InstalledToolActions aligned on the body2
 * baseline. The two MutableState values belong to the caller: isFocused is only read here, and
 * contextMenuExpandedState is passed through unchanged.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.tools.ToolStatus
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.ui.Timer
import com.jetbrains.toolbox.ui.components.NewToolInstallUnmanagedInfo
import com.jetbrains.toolbox.ui.components.NewToolUninstallInfo
import com.jetbrains.toolbox.ui.components.UpdateButton
import com.jetbrains.toolbox.ui.navigation.updateSelectedTool
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState.UpdateItem.Companion.FailureReasonTooltip
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import org.jetbrains.crystal.HotkeyEffect
import org.jetbrains.crystal.input.Hotkey
import org.jetbrains.crystal.layout.alignedByBaseline
import kotlin.time.Duration.Companion.seconds

internal class InstalledToolControls(
  private val toolState: InstalledToolViewState,
  private val toolsListViewModel: ToolsListViewModel,
  private val i18n: I18n,
  private val gateway: Boolean,
  private val isFocused: MutableState<Boolean>,
  private val onLaunchRequest: (RunAsMode, Boolean) -> Unit,
  private val onUninstallRequest: (NewToolUninstallInfo) -> Unit,
  private val contextMenuExpandedState: MutableState<Boolean>,
  private val onInstallUnmanagedRequest: (NewToolInstallUnmanagedInfo) -> Unit
) {
  @Composable
  public operator fun invoke(rowScope: RowScope) {
    // Read once into a local so the null check smart-casts it and every later use sees the same
    // item.
    val updateItem: InstalledToolViewState.UpdateItem? = toolState.updateItem
    // Without an update item, or while the tool is not idle, none of the update UI is drawn and
    // only the actions row below appears.
    if (updateItem != null && toolState.isIdle) {
      // Only the focused tool reacts to the update hotkey
      if (isFocused.value) {
        val hotkey: Hotkey = updateSelectedTool
        // Keyed on the view model and tool state, so HotkeyEffect gets the same lambda across
        // recompositions until either key changes.
        val updateSelectedToolAction: () -> Unit = remember<() -> Unit>(toolsListViewModel, toolState) {
          { toolsListViewModel.updateApplication(toolState.channelId) }
        }
        HotkeyEffect(hotkey, updateSelectedToolAction)
      }

      // Only a Postponed update gets a notice; any other status shows just the button.
      if (updateItem.status == ChangeOptions.Status.Postponed) {
        when (val failureReasonTooltip = updateItem.failureReasonTooltip) {
          is FailureReasonTooltip.Static -> ToolUpdateFailedNotice(failureReasonTooltip.message)
          // Dynamic messages are refreshed periodically
          is FailureReasonTooltip.Dynamic -> Timer(20.seconds) {
            // getMessage is called inside the timer block with the tick's time, so each tick reads fresh text instead of
            // text captured once.
            ToolUpdateFailedNotice(failureReasonTooltip.getMessage(it))
          }
          // A missing tooltip falls back to a fixed translated message.
          null -> ToolUpdateFailedNotice(trl("Autoupdate failed."))
        }
      }

      // Calls the same updateApplication with the same channelId as the hotkey action, so the
      // button and the hotkey start the same update.
      val updateItemAction: () -> Unit = remember<() -> Unit>(toolsListViewModel, toolState) {
        { toolsListViewModel.updateApplication(toolState.channelId) }
      }
      // updateItem is also a key because the label includes its version, so a new update item
      // rebuilds the label.
      val semanticsProperties: SemanticsPropertyReceiver.() -> Unit =
          remember<SemanticsPropertyReceiver.() -> Unit>(i18n, toolState, updateItem) {
        { text = updateTextFor(i18n, toolState, updateItem) }
      }
      // The semantics text gives assistive tools the full phrase, for example "Update <tool name>
      // to <version>", while the button itself shows only "Update".
      UpdateButton(updateItem, updateItemAction, Modifier.semantics(properties = semanticsProperties)) {
        Text(i18n.tr("Update"))
      }
    }

    // Quit exists only in gateway mode while the tool runs; otherwise null goes to
    // InstalledToolActions.
    val quitAction: (() -> Unit)? = if (gateway && toolState.isRunning) {
      remember<() -> Unit>(toolsListViewModel, toolState) {
        { toolsListViewModel.shutdownTool(toolState.channelId) }
      }
    } else {
      null
    }

    // Force quit is the same shutdown call with true as the second argument, offered only in
    // gateway mode when the status is ERROR. A running tool in ERROR gets both actions.
    val forceQuitAction: (() -> Unit)? = if (gateway && toolState.toolStatus == ToolStatus.ERROR) {
      remember<() -> Unit>(toolsListViewModel, toolState) {
        { toolsListViewModel.shutdownTool(toolState.channelId, true) }
      }
    } else {
      null
    }
    rowScope.alignedByBaseline(textStyle = MaterialTheme.typography.body2) {
      InstalledToolActions(toolState, toolsListViewModel, onLaunchRequest,
          onUninstallRequest, quitAction, forceQuitAction, contextMenuExpandedState, onInstallUnmanagedRequest)
    }
  }

  /**
   * The version passes through accessibleVersion before it is put into the translated template.
   */
  private fun updateTextFor(i18n: I18n, state: InstalledToolViewState, updateItem: InstalledToolViewState.UpdateItem):
      AnnotatedString {
    return AnnotatedString(i18n.tr("Update {{toolName}} to {{version}}",
        "toolName" to state.name,
        "version" to updateItem.distributionId.versionName.accessibleVersion()))
  }
}
