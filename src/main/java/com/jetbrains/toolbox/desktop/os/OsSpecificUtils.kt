package com.jetbrains.toolbox.desktop.os

import com.jetbrains.JBR
import com.jetbrains.WindowDecorations
import com.jetbrains.toolbox.common.platform.OS

import java.awt.Dialog
import java.awt.Frame
import java.awt.Window

/**
 * Whether if the Toolbox Window supports custom decorations
 */
val isCustomDecorationsSupported: Boolean
  get() = !OS.isLinux && JBR.isWindowDecorationsSupported()

/**
 * Allows the application to steal focus from another app
 */
fun allowActivation(window: Window) {
  // Independent checks; on Windows nothing is done.
  if (OS.isMac) MacUtil.activateApp()
  if (OS.isLinux) LinuxUtil.activateApp(window)
}

/**
 * Set rounded corners for the window that is passed as a parameter
 */
fun setRoundedCorners(window: Window) {
  if (!JBR.isRoundedCornersManagerSupported()) return

  // The type passed differs by platform: a string on Windows, a float on macOS, an empty string
  // elsewhere.
  val roundCornersExtent: Any? = when {
    OS.isWindows -> "full"
    OS.isMac -> 10f
    else -> ""
  }

  JBR.getRoundedCornersManager().setRoundedCorners(window, roundCornersExtent)
}

/**
 * Set the custom window decorations as per the passed [WindowDecorations.CustomTitleBar]
 */
fun setCustomDecorations(window: Window, titleBar: WindowDecorations.CustomTitleBar) {
  val windowDecorations = JBR.getWindowDecorations()
  // Separate branches select the Dialog or Frame overload; other window types are left unchanged.
  when (window) {
    is Dialog -> windowDecorations.setCustomTitleBar(window, titleBar)
    is Frame -> windowDecorations.setCustomTitleBar(window, titleBar)
  }
}
