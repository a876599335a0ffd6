package com.jetbrains.toolbox.ui.window

/**
 * A top-level window with its taskbar or dock entry, or a dialog without one.
 */
enum class WindowType {
    WINDOW,
    DIALOG,
}
