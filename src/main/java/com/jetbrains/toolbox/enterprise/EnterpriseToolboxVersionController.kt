/*
 * Checks the running Toolbox build against an enterprise minimum version and an optional
 * restriction notice, then shows a dialog, hides it, or starts a Toolbox self-update. The checks
 * run in order: an unsupported version comes first, then a missing notice, then whether an
 * automatic update can happen before the notice's deadline.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.enterprise.rest.ToolNotification
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialog
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialogPresenter
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.WellKnownChannelId
import kotlinx.datetime.Clock

class EnterpriseToolboxVersionController(
  private val toolManager: ToolManager,
  private val settingsManager: SettingsManager,
  private val clock: Clock,
  private val toolboxVersionUpdateDialogPresenter: ToolboxVersionUpdateDialogPresenter,
) {

  fun ensureVersionCompatibility(minimumSupportedVersion: BuildNumber, restrictionNotification: ToolNotification?) {
    val currentVersion = Build.buildNumber
    // Below the minimum, the unsupported dialog wins and the restriction notice is ignored.
    if (currentVersion < minimumSupportedVersion) {
      toolboxVersionUpdateDialogPresenter.presentDialog(
        ToolboxVersionUpdateDialog.UnsupportedVersion(minimumSupportedVersion)
      )
      return
    }

    // With no notice there is no restriction, so any dialog already shown is hidden.
    if (restrictionNotification == null) {
      toolboxVersionUpdateDialogPresenter.hideDialog()
      return
    }

    val canToolboxBeAutomaticallyUpdated = settingsManager.settings.value.update.installAutomatically
    val hasToolboxAvailableVersionToUpdate = toolManager.channelState[WellKnownChannelId.Toolbox]?.value?.changeOptions?.update != null
    // All three conditions must hold; for example, once the clock passes the deadline, the
    // restricted dialog appears even if auto-update is on and an update exists.
    if (clock.now() < restrictionNotification.deadline && canToolboxBeAutomaticallyUpdated && hasToolboxAvailableVersionToUpdate) {
      toolManager.update(WellKnownChannelId.Toolbox)
    } else {
      toolboxVersionUpdateDialogPresenter.presentDialog(
        ToolboxVersionUpdateDialog.RestrictedVersion(restrictionNotification.deadline, restrictionNotification.description),
      )
    }
  }
}
