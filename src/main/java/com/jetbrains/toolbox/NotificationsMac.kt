/*
 * Shows messages on macOS, inside the app when its window is focused and otherwise as an
 * NSUserNotification delivered through the default notification center by Objective-C calls via
 * Foundation. Info and error messages take the same path.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.interop.Foundation
import com.jetbrains.toolbox.interop.ID
import org.tinylog.kotlin.Logger

class NotificationsMac(private val uiGlobalState: UIGlobalState, private val windowManager: WindowManager) : Notifications {
  private suspend fun showNotification(message: String) {
    Logger.info("Show notification '$message' (inApp=${windowManager.isWindowFocused.value})")

    if (windowManager.isWindowFocused.value) {
      uiGlobalState.processEvent(UIEvent.InAppNotification(message))
    } else {
      val notification: ID = Foundation.invoke(Foundation.getClass("NSUserNotification"), "new")
      // The title is set only when the kernel version is below 10.16.
      if (OS.kernelVersion < BuildNumber("10.16")) {
        Foundation.invoke(notification, "setTitle:", Foundation.nsString("JetBrains Toolbox"))
      }
      // Every % is doubled before conversion, e.g. "50% done" becomes "50%% done".
      Foundation.invoke(notification, "setInformativeText:", Foundation.nsString(message.replace("%", "%%")))
      val center = Foundation.invoke(Foundation.getClass("NSUserNotificationCenter"), "defaultUserNotificationCenter")
      Foundation.invoke(center, "deliverNotification:", notification)
      // The object came from "new", so it is owned here and released once handed to the center.
      Foundation.invoke(notification, "release")
    }
  }

  override suspend fun showInfoMessage(message: String) {
    showNotification(message)
  }

  override suspend fun showErrorMessage(message: String) {
    showNotification(message)
  }
}
