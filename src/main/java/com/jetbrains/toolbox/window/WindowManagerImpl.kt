package com.jetbrains.toolbox.window

import com.jetbrains.toolbox.MutableWindowManager
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Asks the UI to show, hide or close the app window through the UI events, and holds the state and
 * focus that the window reports back.
 */
class WindowManagerImpl(private val uiGlobalState: UIGlobalState) : MutableWindowManager {
    private val _windowState = MutableStateFlow(WindowState.Closed)
    override val windowState: StateFlow<WindowState> = _windowState.asStateFlow()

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
