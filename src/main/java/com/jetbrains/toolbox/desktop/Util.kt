/*
 * Finds the screen under a point and the insets the desktop reserves on it, then turns them into a
 * screen rectangle or a corner point for placing a window near the tray. calcScreenRectForPoint,
 * the two-argument getDisplaySize and getShowPointByInsets all build on the one-argument
 * getDisplaySize, which reads every AWT screen configuration and catches its own failures. The
 * other helpers guard Swing calls against headless mode and the event thread, and set the taskbar
 * icon where supported.
 */
package com.jetbrains.toolbox.desktop

import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.Rect
import com.jetbrains.toolbox.Size

import java.awt.GraphicsEnvironment
import java.awt.Insets
import java.awt.MouseInfo
import java.awt.Taskbar
import java.awt.Toolkit
import java.awt.image.BufferedImage

import javax.swing.SwingUtilities

import org.tinylog.kotlin.Logger

/**
 * Subtracts each inset from the screen bounds, so a 1920×1080 screen at (0,0) with a 40-pixel
 * bottom inset gives origin (0,0) and size 1920×1040; returns null when no screen could be read.
 */
internal fun calcScreenRectForPoint(point: Point): Rect? {
  val (screen, insets) = getDisplaySize(point)
  return screen?.let {
    Rect(
      Point(
        it.x + insets.left,
        it.y + insets.top
      ),
      Size(
        it.width - insets.left - insets.right,
        it.height - insets.top - insets.bottom
      )
    )
  }
}

internal fun getDisplaySize(location: Point): DisplaySize = try {
  val displays = GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
  val allScreens = displays.map { it.defaultConfiguration }
  Logger.info("Available screens " + allScreens.joinToString { it.bounds.toString() })

  // A point that lies on no screen falls back to the first screen; with no screens at all, first()
  // throws and the catch below returns a null rectangle.
  val gc =
    allScreens.firstOrNull { it.bounds.contains(location.x, location.y) } ?: allScreens.first()
  val displaySize = gc.bounds
  val displayInsets = Toolkit.getDefaultToolkit().getScreenInsets(gc) ?: Insets(0, 0, 0, 0)
  Logger.info("Display size $displaySize with insets $displayInsets for $location")
  DisplaySize(displaySize, displayInsets)
} catch (t: Throwable) {
  Logger.warn(t, "Cannot get display size")
  DisplaySize(null, Insets(0, 0, 0, 0))
}

internal fun getDisplaySize(
  location: Point,
  includeInsets: Boolean
): Rect? {
  val (rect, displayInsets) = getDisplaySize(location)
  return rect?.let { r ->
    // the insets are cut off only when they are not to be included
    val i = if (!includeInsets) displayInsets else null
    val insets = i ?: Insets(0, 0, 0, 0)
    Rect(
      r.x + insets.left,
      r.y + insets.top,
      r.maxX.toInt() - insets.right,
      r.maxY.toInt() - insets.bottom
    )
  }
}

internal fun getShowPointByInsets(): Point {
  val mouseLocation = getMouseLocation() ?: Point.zero
  val (displayRect, displayInsets) = getDisplaySize(mouseLocation)

  displayRect?.let { rect ->
    val showPoint = when {
      displayInsets.top > 0 -> WindowsShowPoint.TOP_RIGHT
      displayInsets.bottom > 0 || displayInsets.right > 0 -> WindowsShowPoint.BOTTOM_RIGHT
      displayInsets.left > 0 -> WindowsShowPoint.BOTTOM_LEFT
      else -> WindowsShowPoint.BOTTOM_RIGHT
    }

    Logger.debug { "Tray icon show point: $showPoint" }

    return showPoint.getOnScreen(rect, displayInsets) ?: Point.zero
  }

  return Point.zero
}

internal fun getMouseLocation(): Point? = try {
  MouseInfo.getPointerInfo()?.location?.let { p -> Point(p.x, p.y) }
} catch (t: Throwable) {
  null
}

fun invokeLaterIfNeeded(action: () -> Unit) {
  when {
    // In headless mode the action is dropped rather than queued; on the event thread it runs at
    // once, synchronously.
    isHeadless() -> Logger.warn("Skipping action due to headless environment")
    SwingUtilities.isEventDispatchThread() -> action()
    else -> SwingUtilities.invokeLater(action)
  }
}

fun isHeadless(): Boolean {
  return GraphicsEnvironment.isHeadless()
}

fun setAppIcon(image: BufferedImage?) {
  try {
    // An unsupported taskbar or icon feature is skipped without logging; any other exception is
    // only logged.
    if (!Taskbar.isTaskbarSupported()) return

    val taskbar = Taskbar.getTaskbar()
    if (taskbar.isSupported(Taskbar.Feature.ICON_IMAGE))
      taskbar.iconImage = image
  } catch (e: Exception) {
    Logger.error(e)
  }
}
