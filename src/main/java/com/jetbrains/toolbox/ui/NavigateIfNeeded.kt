/*
 * When invoked, moves the navigator to the held screen, skipping the call when that screen is
 * Screen.Main or already the navigator's current value.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import kotlinx.coroutines.CoroutineScope

class NavigateIfNeeded(val screen: Screen, private val navigator: Navigator) {
    suspend operator fun invoke(scope: CoroutineScope) {
        if (screen != Screen.Main && navigator.current.value != screen) {
            navigator.navigate(screen)
        }
    }
}
