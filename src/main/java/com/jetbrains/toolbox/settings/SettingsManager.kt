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
