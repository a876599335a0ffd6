/*
 * Adds setters for window state and focus to WindowManager.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.window.WindowState

interface MutableWindowManager : WindowManager {
  fun updateWindowState(windowState: WindowState)
  fun updateWindowFocusedStatus(windowFocused: Boolean)
}
