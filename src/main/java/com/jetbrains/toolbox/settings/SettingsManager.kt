package com.jetbrains.toolbox.settings

import kotlinx.coroutines.flow.StateFlow

interface SettingsManager {
    /**
     * This flow is read-only; through this interface, settings change only via updateSettings.
     */
    val settings: StateFlow<SelfSettings>

    /** Proxy password. */
    var proxyPassword: String

    /** Value of the API key header. */
    var apiKeyHeaderValue: String

    /**
     * Updates the settings by applying the given transform to the current value.
     */
    fun updateSettings(transform: (SelfSettings) -> SelfSettings)
}

/**
 * This goes through updateSettings, so transform may be retried and must have no side effects.
 */
fun SettingsManager.updateInternalSettings(
    transform: (value: InternalSettings) -> InternalSettings
) {
    updateSettings { settings ->
        settings.copy(internal = transform(settings.internal))
    }
}

fun SettingsManager.updateAdvancedSettings(
    transform: (value: AdvancedSettings) -> AdvancedSettings
) {
    updateSettings { settings ->
        settings.copy(advanced = transform(settings.advanced))
    }
}
