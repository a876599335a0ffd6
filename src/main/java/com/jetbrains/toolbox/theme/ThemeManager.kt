package com.jetbrains.toolbox.theme

import kotlinx.coroutines.flow.StateFlow

/**
 * Tells whether the UI is drawn in the dark theme.
 */
interface ThemeManager {
    /** Whether the system's own theme can be read here, so that the system theme can be followed. */
    val isSystemThemeSupported: Boolean

    fun isDarkTheme(): StateFlow<Boolean>
}
