/*
 * Computes the size and screen position of the tray widget window from a mouse or tray location.
 * Both calcTrayWidgetSize and calcTrayWidgetPosition call getDisplaySize to find the screen that
 * holds a point and its insets. fitToScreen then clamps the chosen rectangle into that screen's
 * usable area. When the tray location is Point.zero, the position falls back to a corner alignment
 * instead. The file also has helpers for reading the pointer and running work on the Swing event
 * thread.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.coerceAtMost
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition

import com.jetbrains.JBR
import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.ui.TRAY_WIDGET_HEIGHT
import com.jetbrains.toolbox.ui.TRAY_WIDGET_WIDTH

import java.awt.GraphicsEnvironment
import java.awt.Insets
import java.awt.MouseInfo
import java.awt.Rectangle
import java.awt.Toolkit

import javax.swing.SwingUtilities

import org.tinylog.kotlin.Logger

private val TRAY_WIDGET_OFFSET = 5.dp

/**
 * Custom decorations are never reported as supported on Linux, even when the runtime supports
 * them.
 */
fun isCustomDecorationsSupported() = !OS.isLinux && JBR.isWindowDecorationsSupported()

/**
 * Height is capped at 80% of the screen height and at the height left after the top and bottom
 * insets; width is never adjusted. For example, a 1000-pixel screen with 40 pixels of insets caps
 * height at min(800, 960) = 800 dp. With no screen, the constants are returned unchanged.
 */
fun calcTrayWidgetSize(location: Point = getMouseLocation() ?: Point.zero): DpSize {
    val (screen, insets) = getDisplaySize(location)
    val width = TRAY_WIDGET_WIDTH
    var height = TRAY_WIDGET_HEIGHT
    if (screen != null) {
        height = height.coerceAtMost((0.8 * screen.height).dp)
        height = height.coerceAtMost((screen.height - insets.bottom - insets.top).dp)
    }
    return DpSize(width, height)
}

fun calcTrayWidgetPosition(trayLocation: Point, widgetSize: DpSize): WindowPosition {
    // Point.zero counts as an unknown location, which leaves relative null and forces the
    // alignment fallback.
    val relative = trayLocation.takeIf { it != Point.zero }?.let { DpOffset(it.x.dp, it.y.dp) }
    val (screen, insets) = getDisplaySize(trayLocation)
    // Usable area in dp, which is the screen bounds shrunk by the insets on every side.
    val screenRect = screen?.let { DpRect(DpOffset((it.x + insets.left).dp, (it.y + insets.top).dp),
                                        DpSize((it.width - insets.left - insets.right).dp,
                                               (it.height - insets.top - insets.bottom).dp)) }
    if (OS.isMac) {
        // Center the widget horizontally below the tray icon
        relative?.let {
            // For example, an icon at x=1000 with a 400 dp widget gives left 800, placed 5 dp
            // below the icon.
            val topLeft = DpOffset(it.x - widgetSize.width / 2, it.y + TRAY_WIDGET_OFFSET)
            val rect = fitToScreen(DpRect(topLeft, widgetSize), screenRect)
            if (rect != null) {
                return WindowPosition(rect.left, rect.top)
            }
        }
        return WindowPosition(Alignment.TopEnd)
    }
    relative?.let { com ->
        val rect = fitToScreen(DpRect(com, widgetSize), screenRect)
        if (rect != null) {
            return WindowPosition(rect.left, rect.top)
        }
    }
    // Reached only without a known tray location: Windows anchors to the bottom-right corner, and
    // other systems to the top-right.
    return WindowPosition(if (OS.isWindows) Alignment.BottomEnd else Alignment.TopEnd)
}

/**
 * Shifts rect inside screenSize while keeping its size. For example, left 1800 and width 400
 * against a right edge of 1920 becomes left 1520. With no screen, rect comes back unchanged.
 */
private fun fitToScreen(rect: DpRect, screenSize: DpRect?): DpRect {
    if (screenSize == null) {
        return rect
    }

    val bl = rect.left.coerceIn(screenSize.left, screenSize.right - (rect.right - rect.left))
    val bt = rect.top.coerceIn(screenSize.top, screenSize.bottom - (rect.bottom - rect.top))
    return DpRect(bl, bt, bl + (rect.right - rect.left), bt + (rect.bottom - rect.top))
}

/**
 * Prefers the screen whose bounds contain location and otherwise takes the first screen. Any
 * exception, including first() on an empty list, yields null bounds and zero insets.
 */
fun getDisplaySize(location: Point): Pair<Rectangle?, Insets> = try {
    val screens = GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.map { it.defaultConfiguration }
    Logger.info("Available screens ${screens.joinToString { it.bounds.toString() }}")
    val graphicConfig = screens.firstOrNull { it.bounds.contains(location.x, location.y) }
                        ?: screens.first()
    val bounds = graphicConfig?.bounds
    val screenInsets = graphicConfig?.let { Toolkit.getDefaultToolkit().getScreenInsets(it) } ?: Insets(0, 0, 0, 0)
    Logger.info("Display size $bounds with insets $screenInsets for $location")
    bounds to screenInsets
}
catch (t: Throwable) {
    Logger.warn(t, "Cannot get display size")
    null to Insets(0, 0, 0, 0)
}

/**
 * Returns null when pointer info is unavailable or the lookup throws.
 */
fun getMouseLocation(): Point? {
    return try {
        MouseInfo.getPointerInfo()?.location?.let { Point(it.x, it.y) }
    }
    catch (_: Throwable) {
        null
    }
}

/**
 * Runs action at once on the event dispatch thread and otherwise queues it there; in a headless
 * environment it is dropped with a warning.
 */
fun invokeLaterIfNeeded(action: () -> Unit) {
    if (GraphicsEnvironment.isHeadless()) {
        Logger.warn("Skipping action due to headless environment")
        return
    }
    if (SwingUtilities.isEventDispatchThread()) {
        action()
    }
    else {
        SwingUtilities.invokeLater { action() }
    }
}
