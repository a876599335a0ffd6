package com.jetbrains.toolbox.api.remoteDev

/**
 * A section of the environment's settings.
 */
enum class SettingsSection {
    TOOLS,
    PROXY,
    ADVANCED,
    ABOUT_ENVIRONMENT
}
