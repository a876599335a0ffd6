/*
 * Shows messages on Linux, inside the app when its window is focused and otherwise as a desktop
 * popup through the freedesktop Notifications service on the D-Bus session bus. Info messages
 * carry the Toolbox icon path and errors the themed "error" icon. Each popup's returned id is
 * stored and sent with the next one, so a new message replaces the previous popup instead of
 * stacking.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.integration.OSIntegrationManagerLinux
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant
import org.tinylog.kotlin.Logger

class NotificationsLinux(private val uiGlobalState: UIGlobalState, private val osIntegrationManagerLinux: OSIntegrationManagerLinux, private val windowManager: WindowManager) : Notifications {
  /**
   * Zero asks the server for a fresh notification rather than replacing one.
   */
  private var myPreviousNotificationId = UInt32(0L)

  override suspend fun showInfoMessage(message: String) {
    showNotification(message, osIntegrationManagerLinux.linuxToolboxIcon.toString())
  }

  override suspend fun showErrorMessage(message: String) {
    showNotification(message, "error")
  }

  private suspend fun showNotification(message: String, icon: String) {
    Logger.info("Show notification '$message' (inApp=${windowManager.isWindowFocused.value})")

    if (windowManager.isWindowFocused.value) {
      uiGlobalState.processEvent(UIEvent.InAppNotification(message))
    } else {
      showNotification("JetBrains Toolbox", icon, message)
    }
  }

  private fun getSessionBus(): DBusConnection = DBusConnectionBuilder.forSessionBus().withShared(true).build()

  private fun showNotification(title: String, icon: String, message: String) {
    try {
      val iNotifications = getSessionBus().getRemoteObject("org.freedesktop.Notifications", "/org/freedesktop/Notifications", INotifications::class.java)
      // Notify arguments: app name, id to replace, icon, summary, body, no actions, a hint naming
      // the desktop entry, and a 5000 ms expiry; the title serves as both app name and summary.
      myPreviousNotificationId = iNotifications.Notify(title, myPreviousNotificationId, icon, title, message, emptyList(), mapOf("desktop-entry" to Variant("jetbrains-toolbox.desktop")), 5000)
    }
    catch (e: Exception) {
      // A failed call drops the message and leaves the stored id unchanged.
      Logger.warn(e, "Failed to show notification '$title' ('$message'), skipping")
    }
  }
}
