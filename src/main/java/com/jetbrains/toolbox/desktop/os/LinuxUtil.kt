@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.toolbox.desktop.os

import com.jetbrains.toolbox.interop.NativeInteropLinux

import java.awt.Window

import org.tinylog.kotlin.Logger

import sun.awt.AWTAccessor

/**
 * A utility class that contains OS specific methods for Linux
 */
object LinuxUtil {
  /**
   * Bring the app window to the foreground, it places the window on top of the other windows.
   */
  fun activateApp(awtWindow: Window) {
    // Activation is best effort: every failure is logged and swallowed.
    try {
      // use AWTAccessor to get the ComponentPeer of the window
      val accessor =
        AWTAccessor.getComponentAccessor()
      if (accessor == null) {
        Logger.error("Could not get component accessor")
        return
      }

      val componentPeer = accessor.getPeer<java.awt.peer.ComponentPeer>(awtWindow)
      if (componentPeer == null) {
        Logger.error("Could not get component peer")
        return
      }

      // Use reflection to access X11 window ID as it is not exposed.
      val windowId: Long
      try {
        val x11ComponentPeerClass = Class.forName("sun.awt.X11ComponentPeer")
        // Peers of other toolkits stop here with a logged error rather than an exception.
        if (!x11ComponentPeerClass.isInstance(componentPeer)) {
          Logger.error("Component peer is not an instance of X11ComponentPeer")
          return
        }

        val getWindowMethod = x11ComponentPeerClass.getDeclaredMethod("getWindow")
        // A non-Long result throws ClassCastException, which the catch below logs.
        windowId = getWindowMethod.invoke(componentPeer) as Long
      } catch (e: Exception) {
        Logger.error(e, "Failed to access X11 window ID using reflection")
        return
      }

      val interop = NativeInteropLinux.INSTANCE
      val display = interop.getDisplay()
      // The display is closed in finally so it is released even if a native call throws; all early
      // returns happen before it is opened.
      try {
        interop.setWindowProperties(display, windowId)
        interop.bringWindowToFront(display, windowId)
      } finally {
        interop.closeDisplay(display)
      }
    } catch (e: Exception) {
      Logger.error(e)
    }
  }
}
