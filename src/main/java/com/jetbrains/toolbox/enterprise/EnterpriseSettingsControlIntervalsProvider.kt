package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import kotlinx.coroutines.flow.StateFlow
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Provider of enterprise settings control intervals that exposes a [StateFlow] of [EnterpriseSettingsControlIntervals] derived from the currently
 * active [EnterpriseToolboxSettings]. It translates enterprise settings into typed intervals with defaults for unset values.
 *
 * @constructor Creates a new provider that listens to enterprise settings changes.
 * @param enterpriseToolboxSettingsProvider Source of [EnterpriseToolboxSettings] from which to derive intervals.
 */
class EnterpriseSettingsControlIntervalsProvider(
  enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
) {
  /**
   * Flow of enterprise settings control intervals. Maps the enterprise toolbox settings from the provided
   * EnterpriseToolboxSettingsProvider and converts them to EnterpriseSettingsControlIntervals.
   * Emits null when no settings are available.
   */
  val intervals: StateFlow<EnterpriseSettingsControlIntervals?> = enterpriseToolboxSettingsProvider.settings.mapState {
    // Null settings become null intervals, so subscribers can tell "no enterprise settings" apart
    // from "settings with unset intervals".
    createIntervals(it)
  }

  /**
   * Converts enterprise toolbox settings to EnterpriseSettingsControlIntervals, using the default
   * intervals where forcedSettingsUpdateInterval or settingsUpdateInterval is not set.
   * Returns null if the settings are null.
   */
  private fun createIntervals(settings: EnterpriseToolboxSettings?): EnterpriseSettingsControlIntervals? {
    // Each field falls back on its own. Settings with only settingsUpdateInterval set still get
    // the 5-minute forced check.
    val forcedSettingsUpdateInterval = settings?.forcedSettingsUpdateInterval?.value ?: defaultForcedSettingsCheckInterval
    val settingsUpdateInterval = settings?.settingsUpdateInterval?.value ?: defaultSettingsRefreshInterval

    // Null settings give null, not defaults, even though the fallback values above were already
    // computed.
    return settings?.run {
      EnterpriseSettingsControlIntervals(
        forcedSettingsUpdateInterval,
        settingsUpdateInterval
      )
    }
  }
  companion object {
    /**
     * The defaults are 5 minutes for forced-settings checks and 2 hours for settings refreshes.
     */
    private val defaultForcedSettingsCheckInterval = 5.toDuration(DurationUnit.MINUTES)
    private val defaultSettingsRefreshInterval = 2.toDuration(DurationUnit.HOURS)
  }
}
