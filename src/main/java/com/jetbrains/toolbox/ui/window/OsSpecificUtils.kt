/*
 * Applies window behaviour that depends on the operating system, using OS checks and the JBR
 * runtime API. It covers three things: bringing the application forward so a window can be
 * activated, rounding window corners, and installing a custom title bar.
 */
package com.jetbrains.toolbox.ui.window

import com.jetbrains.JBR
import com.jetbrains.WindowDecorations
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.ui.LinuxUtil
import com.jetbrains.toolbox.ui.MacUtil

import java.awt.Dialog
import java.awt.Frame
import java.awt.Window

fun allowActivation(window: Window) {
    if (OS.isMac) {
        MacUtil.activateApp()
    }
    if (OS.isLinux) {
        LinuxUtil.activateApp(window)
    }
}

fun setRoundedCorners(window: Window) {
    if (!JBR.isRoundedCornersManagerSupported()) {
        return
    }

    // On Windows the manager receives the string "full", on macOS a 10.0f Float radius, and on
    // other systems an empty string, so property is not a plain String.
    val property = if (OS.isWindows) {
        "full"
    } else if (OS.isMac) {
        10.0f
    } else ""
    JBR.getRoundedCornersManager().setRoundedCorners(window, property)
}

fun setCustomDecorations(window: Window, titleBar: WindowDecorations.CustomTitleBar) {
    val windowDecorations = JBR.getWindowDecorations()
    // Separate Dialog and Frame branches let each smart cast pick its own setCustomTitleBar
    // overload; any other Window type gets no custom title bar.
    if (window is Dialog) {
        windowDecorations.setCustomTitleBar(window, titleBar)
    } else if (window is Frame) {
        windowDecorations.setCustomTitleBar(window, titleBar)
    }
}
