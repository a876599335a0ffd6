package com.jetbrains.toolbox.settings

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
