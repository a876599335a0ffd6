/*
 * A do-nothing navigator that always reports the main screen, has no previous screen and empty
 * labels, and ignores every navigate, back and tab request.
 */
package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.settings.Tab
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object EmptyNavigator : Navigator {
    /**
     * The flow starts at Screen.Main and never changes, since navigate and back do nothing.
     */
    override val current: StateFlow<Screen> = MutableStateFlow(Screen.Main)

    override val previousScreen: ScreenWithTitle? = null
    override val backLabel: LocalizableString = notr("")
    override var currentScreenTitle: LocalizableString = notr("")

    override fun navigate(screen: Screen, force: Boolean, generator: FusEnums.UIGenerator) {}
    override fun back(force: Boolean, generator: FusEnums.UIGenerator) {}
    override fun changeTab(tab: Tab) {}
}
