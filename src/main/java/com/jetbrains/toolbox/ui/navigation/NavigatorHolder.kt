package com.jetbrains.toolbox.ui.navigation

/**
 * Represents anything which can be associated with a Navigator instance.
 */
interface NavigatorHolder {
    /** The window's navigator, or null while the window isn't shown. */
    val navigator: Navigator?
}
