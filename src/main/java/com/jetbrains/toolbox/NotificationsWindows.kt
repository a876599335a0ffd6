/*
 * Shows messages on Windows, inside the app when focused and otherwise as a UIEvent.Notification;
 * errors go the same way.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

class NotificationsWindows(private val uiGlobalState: UIGlobalState, private val windowManager: WindowManager) : Notifications {
  override suspend fun showInfoMessage(message: String) {
    Logger.info("Show notification '$message' (inApp=${windowManager.isWindowFocused.value})")

    if (windowManager.isWindowFocused.value) {
      uiGlobalState.processEvent(UIEvent.InAppNotification(message))
    } else {
      uiGlobalState.processEvent(UIEvent.Notification(cutMessage(message)))
    }
  }

  override suspend fun showErrorMessage(message: String) {
    showInfoMessage(message)
  }

  /**
   * Caps text at 255 characters: a 300-character message keeps its first 252 and gains "...",
   * giving exactly 255.
   */
  private fun cutMessage(message: String): String =
    if (message.length > 255) {
      message.substring(0, 252) + "..."
    } else {
      message
    }
}
