package com.jetbrains.toolbox.ui.views

/**
 * The tabs of a remote environment's page, in the order they show.
 */
enum class GatewayEnvironmentTab {
    Tools,
    Projects,
    Settings,
}
