package com.jetbrains.toolbox.theme

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.Theme
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.skiko.SystemTheme
import org.jetbrains.skiko.currentSystemTheme

/**
 * Follows the theme of the settings; the system theme is read from the desktop where it can be,
 * and is light where it can't.
 */
class ThemeManagerImpl(settingsManager: SettingsManager) : ThemeManager {
    override val isSystemThemeSupported: Boolean
        get() = currentSystemTheme != SystemTheme.UNKNOWN

    private val isDark: StateFlow<Boolean> = settingsManager.settings.mapState { settings ->
        when (settings.ui.theme) {
            Theme.Dark -> true
            Theme.Light -> false
            Theme.System -> currentSystemTheme == SystemTheme.DARK
        }
    }

    override fun isDarkTheme(): StateFlow<Boolean> = isDark
}
