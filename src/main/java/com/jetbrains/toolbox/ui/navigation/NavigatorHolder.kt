package com.jetbrains.toolbox.ui.navigation

/**
 * Represents anything which can be associated with a Navigator instance.
 */
interface NavigatorHolder {
    val navigator: Navigator
}
