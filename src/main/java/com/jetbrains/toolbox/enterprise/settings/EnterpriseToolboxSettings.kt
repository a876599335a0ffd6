package com.jetbrains.toolbox.enterprise.settings

import kotlin.time.Duration
import kotlinx.serialization.Serializable

/**
 * The app's own settings an organisation sets; a forced one overrides the user's value. Intervals
 * are ISO-8601 durations ("PT5M").
 */
@Serializable
data class EnterpriseToolboxSettings(
    val updateToolboxAutomatically: EnterpriseToolboxSetting<Boolean>? = null,
    val updateToolsAutomatically: EnterpriseToolboxSetting<Boolean>? = null,
    val sendAnonymousUserStatistics: EnterpriseToolboxSetting<Boolean>? = null,
    val showServicesTab: EnterpriseToolboxSetting<Boolean>? = null,
    val allowUnmanagedIdeInstallation: EnterpriseToolboxSetting<Boolean>? = null,
    val forcedSettingsUpdateInterval: EnterpriseToolboxSetting<Duration>? = null,
    val settingsUpdateInterval: EnterpriseToolboxSetting<Duration>? = null,
)
