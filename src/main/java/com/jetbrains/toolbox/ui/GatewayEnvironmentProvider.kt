/*
 * Renders the page for one remote environment. It exposes the id to nested composables through
 * LocalRemoteEnvironmentId and watches the provider's environment list as Compose state. It shows
 * EnvironmentView while the id is still in that list, and navigates back once it is gone.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.EnvironmentView
import kotlinx.coroutines.CoroutineScope

class GatewayEnvironmentProvider(private val toolboxUi: ToolboxUi, private val navigator: Navigator, private val uiCoroutineScope: CoroutineScope, private val currentScreen: Screen) {
    @Composable
    operator fun invoke(id: DevEnvironmentId, manager: EnvironmentViewManager) {
        CompositionLocalProvider(LocalRemoteEnvironmentId provides id) {
            // Collecting as state recomposes this block on every emission of the list, so a
            // removed environment is noticed on the next emission.
            val environments by toolboxUi.providerViewManager.environments.collectAsState()
            // Matching is by id only; if ids repeat, the first entry wins.
            val environment = environments.firstOrNull { it.id == id }

            if (environment == null) {
                // The environment is no longer known, leave its screen
                navigator.back()
            } else {
                val scope = rememberCoroutineScope()
                // currentScreen must be Screen.GatewayEnvironment, or the cast below throws
                // ClassCastException. The page builds its view models on this scope.
                EnvironmentView(currentScreen as Screen.GatewayEnvironment, manager, toolboxUi, navigator, scope)
            }
        }
    }
}
