package com.jetbrains.toolbox.enterprise

import kotlin.time.Duration

/**
 * Intervals for controlling enterprise settings behavior:
 * - How often to check for forced settings updates
 * - How often to refresh the settings
 *
 * @param forcedSettingsCheckInterval Interval for checking forced settings updates
 * @param settingsRefreshInterval Interval for refreshing the settings
 */
data class EnterpriseSettingsControlIntervals(
  val forcedSettingsCheckInterval: Duration,
  val settingsRefreshInterval: Duration,
)
