package com.jetbrains.toolbox.ui.components.gateway

/**
 * Whether a search combobox's list is open.
 */
enum class OpenState {
    Opened,
    Closed,
}
