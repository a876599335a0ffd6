package com.jetbrains.toolbox.window

import com.jetbrains.toolbox.ApplicationBackgroundState
import com.jetbrains.toolbox.MutableWindowManager
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Asks the UI to show, hide or close the app window through the UI events, and holds the state and
 * focus that the window reports back. The app is in the background while its window isn't shown.
 */
class WindowManagerImpl(private val uiGlobalState: UIGlobalState) : MutableWindowManager, ApplicationBackgroundState {
    private val _windowState = MutableStateFlow(WindowState.Closed)
    override val windowState: StateFlow<WindowState> = _windowState.asStateFlow()

    override val isBackground: StateFlow<Boolean> = windowState.mapState { it != WindowState.Shown }

    private val _isWindowFocused = MutableStateFlow(false)
    override val isWindowFocused: StateFlow<Boolean> = _isWindowFocused.asStateFlow()

    override suspend fun showWindow() = uiGlobalState.processEvent(UIEvent.ShowWindow)

    override suspend fun hideWindow() = uiGlobalState.processEvent(UIEvent.HideWindow)

    override suspend fun closeWindow() = uiGlobalState.processEvent(UIEvent.CloseWindow)

    override fun updateWindowState(windowState: WindowState) {
        _windowState.value = windowState
    }

    override fun updateWindowFocusedStatus(windowFocused: Boolean) {
        _isWindowFocused.value = windowFocused
    }
}
