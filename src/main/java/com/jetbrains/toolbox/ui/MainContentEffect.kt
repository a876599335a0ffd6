package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import kotlinx.coroutines.coroutineScope

/**
 * Opens the screen that a window was asked to show, unless it is the main screen or shown already.
 */
suspend fun Navigator.mainContentEffect(screen: Screen) = coroutineScope {
    NavigateIfNeeded(screen, this@mainContentEffect)(this)
}
