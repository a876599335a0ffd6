package com.jetbrains.toolbox.ui.components.gateway

/**
 * Whether a search combobox's list is open; Closing lasts while the list fades out, and the list
 * can't be reopened until it ends.
 */
enum class OpenState {
    Opened,
    Closing,
    Closed,
}
