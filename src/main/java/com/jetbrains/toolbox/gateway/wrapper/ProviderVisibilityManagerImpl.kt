/*
 * Forwards visibility to the remote provider by combining a flag set through setVisible with the
 * app window state, pushing one ProviderVisibilityState per change. While the window is not shown,
 * both flags sent are false, whatever the stored flag holds.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.api.remoteDev.ProviderVisibilityState
import com.jetbrains.toolbox.api.remoteDev.RemoteProvider
import com.jetbrains.toolbox.window.WindowState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

@Suppress("unused")
class ProviderVisibilityManagerImpl(
    private val pluginInstance: RemoteProvider,
    private val windowManager: WindowManager,
    coroutineScope: CoroutineScope,
) : ProviderVisibilityManager {

    /**
     * Starts false, so until setVisible is called the provider is reported hidden even with the
     * window shown.
     */
    private val visibleState = MutableStateFlow(false)

    override val visible: StateFlow<Boolean> = visibleState.asStateFlow()

    init {
        coroutineScope.launch {
            // Combine the app window state and the provider visibility into one pair of flags.
            windowManager.windowState
                .combine(visibleState) { windowState, providerVisible ->
                    (windowState == WindowState.Shown) to providerVisible
                }
                .collectLatest { (isWindowShown, isProviderVisible) ->
                    // Make a single update every time the app or provider visibility changes.
                    if (isWindowShown) {
                        pluginInstance.setVisible(ProviderVisibilityState(true, isProviderVisible))
                    } else {
                        // For example, window hidden with the stored flag true still sends (false,
                        // false).
                        pluginInstance.setVisible(ProviderVisibilityState(false, false))
                    }
                }
        }
    }

    override fun setVisible(visible: Boolean) {
        // StateFlow ignores a value equal to the current one, so repeating the same flag pushes
        // nothing new.
        visibleState.value = visible
    }
}
