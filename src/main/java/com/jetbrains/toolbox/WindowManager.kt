package com.jetbrains.toolbox

import com.jetbrains.toolbox.window.WindowState
import kotlinx.coroutines.flow.StateFlow

/**
 * Manages the application window on the desktop.
 */
interface WindowManager {

    val windowState: StateFlow<WindowState>

    suspend fun showWindow()

    suspend fun hideWindow()

    suspend fun closeWindow()

    /**
     * As a StateFlow it always holds a current focus value for new collectors.
     */
    val isWindowFocused: StateFlow<Boolean>
}
