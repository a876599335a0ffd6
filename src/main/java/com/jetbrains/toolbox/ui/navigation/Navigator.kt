package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.settings.Tab
import kotlinx.coroutines.flow.StateFlow

/**
 * Moves a window between its screens and keeps the way back.
 */
interface Navigator {
    /** The screen shown now. */
    val current: StateFlow<Screen>

    /** The screen that [back] returns to, with its title; null when back leads to the main screen. */
    val previousScreen: ScreenWithTitle?

    /** The label of the back link. */
    val backLabel: LocalizableString

    /** The title of the current screen, kept with it in the history. */
    var currentScreenTitle: LocalizableString

    /**
     * Shows [screen]. A screen that blocks navigation is left only when [force] is set.
     */
    fun navigate(screen: Screen, force: Boolean = false, generator: FusEnums.UIGenerator = FusEnums.UIGenerator.MOUSE)

    /**
     * Returns to the previous screen, or to the main screen when there is none.
     */
    fun back(force: Boolean = false, generator: FusEnums.UIGenerator = FusEnums.UIGenerator.MOUSE)

    /** Records the tab chosen on the main screen. */
    fun changeTab(tab: Tab)
}
