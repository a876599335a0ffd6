/*
 * Brings an AWT window to the front on X11. It gets the window's peer through AWTAccessor and
 * reads the native X window id from that peer by reflection. It then passes that id, with a newly
 * opened display, to NativeInteropLinux. Exceptions and missing pieces are logged and end the call
 * without propagating.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.interop.NativeInteropLinux
import org.tinylog.kotlin.Logger
import sun.awt.AWTAccessor
import java.awt.Window
import java.awt.peer.ComponentPeer

internal object LinuxUtil {
    /**
     * Brings the given AWT window to the front using the XID of its underlying X11 window.
     */
    fun activateApp(awtWindow: Window) {
      try {
        val accessor = AWTAccessor.getComponentAccessor()
        if (accessor != null) {
          val peer = accessor.getPeer<ComponentPeer>(awtWindow)
          if (peer != null) {
            // Use reflection to access X11ComponentPeer and get the window XID
            val xWindow: Long = try {
              val x11ComponentPeerClass = Class.forName("sun.awt.X11ComponentPeer")
              // A peer from any other toolkit is logged and ends the whole method, because this
              // return leaves activateApp and not just the try expression.
              if (!x11ComponentPeerClass.isInstance(peer)) {
                Logger.error("Component peer is not an instance of X11ComponentPeer")
                return
              }
              val getWindowMethod = x11ComponentPeerClass.getDeclaredMethod("getWindow")
              getWindowMethod.invoke(peer) as Long
            } catch (e: Exception) {
              Logger.error(e, "Failed to access X11 window ID using reflection")
              return
            }
            val nativeInterop = NativeInteropLinux.INSTANCE
            val display = nativeInterop.getDisplay()

            // The display is closed in finally, so it is released even if either native call
            // throws. The properties are always set before the raise request.
            try {
              nativeInterop.setWindowProperties(display, xWindow)
              nativeInterop.bringWindowToFront(display, xWindow)
            } finally {
              nativeInterop.closeDisplay(display)
            }
          } else {
            Logger.error("Could not get component peer")
          }
        } else {
          Logger.error("Could not get component accessor")
        }
      } catch (e: Exception) {
        Logger.error(e)
      }
    }
}
