package com.jetbrains.toolbox.window

/**
 * The app window's state on the desktop.
 */
enum class WindowState {
    Shown,
    Hidden,
    Closed,
}
