/*
 * Reacts to a change in the app's own settings by notifying OS integration and statistics, then
 * updating the Toolbox channel if the update section changed.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.integration.OSIntegrationManagerImpl
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManagerImpl
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.model.Channel

internal class SelfSettingsChangeHandler(
  private val osIntegrationManager: OSIntegrationManagerImpl,
  private val selfSettingsManager: SettingsManagerImpl,
  private val statisticsManager: StatisticsManagerImpl,
  private val toolManager: ToolManager,
) {
  suspend fun handle(
    oldSelfSettings: SelfSettings,
    newSelfSettings: SelfSettings
  ) {
    // OS integration receives the settings manager rather than the settings values, and statistics
    // gets the new settings first, then the old ones.
    osIntegrationManager.onSettingsChange(selfSettingsManager)
    statisticsManager.onSettingsChange(newSelfSettings, oldSelfSettings)
    // The sections are compared by equality, so if only fields outside the update section change,
    // the channel is left untouched.
    if (newSelfSettings.update != oldSelfSettings.update) {
      toolManager.changeChannelSettings(WellKnownChannelId.Toolbox) {
        updateChannel(newSelfSettings, it)
      }
    }
  }

  // Only the update-related fields follow the new settings; everything else is kept.
  private fun updateChannel(
    settings: SelfSettings,
    channel: Channel
  ): Channel = channel.copy(
    updateFilter = settings.update.filter,
    autoUpdate = settings.update.installAutomatically,
  )
}
