package com.jetbrains.toolbox.ui.window

/**
 * Which edge of a window stays in place when its content makes it taller: the top edge (it grows
 * down) or the bottom edge (it grows up, as a widget over a bottom tray does).
 */
enum class WindowGrowPolicy {
    GrowDown,
    GrowUp,
}
