/*
 * Sizes and places the tray widget window. calcTrayWidgetSize caps the widget height using the
 * display under a point. calcTrayWidgetPosition turns a tray location into a WindowPosition: it
 * either clamps the widget onto that point's screen with fitToScreen or falls back to a corner
 * alignment. Integer screen coordinates become dp one-to-one, with no density scaling, and Point
 * zero stands for an unknown location throughout, including in toPoint.
 */
package com.jetbrains.toolbox.ui.tray

import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.Rect
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.desktop.calcScreenRectForPoint
import com.jetbrains.toolbox.desktop.getDisplaySize
import com.jetbrains.toolbox.desktop.getMouseLocation
import com.jetbrains.toolbox.ui.TRAY_WIDGET_HEIGHT
import com.jetbrains.toolbox.ui.TRAY_WIDGET_WIDTH

/**
 * Vertical gap between the tray location and the widget's top edge, used only on macOS.
 */
private val TRAY_WIDGET_OFFSET = 5.dp

@Suppress("UnstableApiUsage")
fun calcTrayWidgetSize(
  location: Point = getMouseLocation() ?: Point.Companion.zero
): DpSize {
  // A null screen skips the capping below, so the full TRAY_WIDGET_HEIGHT is kept.
  val (screen, insets) = getDisplaySize(location)
  val width = TRAY_WIDGET_WIDTH
  val height = screen?.let {
    // Takes the smallest of the constant, 80% of the screen height and the height left after the
    // top and bottom insets; a 1000-high screen with a 25 top inset allows at most 800dp.
    TRAY_WIDGET_HEIGHT
      .coerceAtMost((it.height * 0.8).toFloat().dp)
      .coerceAtMost((it.height - insets.bottom - insets.top).dp)
  } ?: TRAY_WIDGET_HEIGHT
  return DpSize(width, height)
}

fun calcTrayWidgetPosition(trayLocation: Point, widgetSize: DpSize): WindowPosition {
  // A zero point is treated as unknown, which sends both branches to their corner-alignment
  // fallback.
  val mouseLocation =
    if (trayLocation != Point.Companion.zero) DpOffset(trayLocation.x.dp, trayLocation.y.dp) else null
  val screenRect = calcScreenRectForPoint(trayLocation)
  return if (OS.isMac) {
    // On macOS the widget is centered horizontally below the tray icon
    @Suppress("UnstableApiUsage")
    mouseLocation?.let {
      // Centres the widget on the click; a click at x 1000 with a 400-wide widget gives left 800.
      val x = mouseLocation.x - widgetSize.width / 2
      val y = mouseLocation.y + TRAY_WIDGET_OFFSET
      DpRect(
        DpOffset(x, y),
        widgetSize
      ).fitToScreen(screenRect).let { WindowPosition(it.left, it.top) }
    } ?: WindowPosition(Alignment.TopEnd)
  } else {
    @Suppress("UnstableApiUsage")
    mouseLocation?.let {
      DpRect(
        mouseLocation,
        widgetSize
      ).fitToScreen(screenRect).let { WindowPosition(it.left, it.top) }
    }
      ?: WindowPosition(if (OS.isWindows) Alignment.BottomEnd else Alignment.TopEnd)
  }
}

@Suppress("UnstableApiUsage")
fun DpRect.fitToScreen(
  screen: Rect? = calcScreenRectForPoint(Point(left.value.toInt(), top.value.toInt()))
): DpRect {
  // With no known screen the rectangle is returned unchanged.
  screen ?: return this
  // Size is capped to the screen before the origin is clamped, so on a 0..1920 screen a 400-wide
  // rect at left 1700 moves to left 1520.
  val alignedWidth = (this.right - this.left).coerceAtMost(screen.width.dp)
  val alignedHeight = (this.bottom - this.top).coerceAtMost(screen.height.dp)
  val alignedLeft = this.left.coerceIn(screen.left.dp, screen.right.dp - alignedWidth)
  val alignedTop = this.top.coerceIn(screen.top.dp, screen.bottom.dp - alignedHeight)
  return DpRect(
    alignedLeft,
    alignedTop,
    alignedLeft + alignedWidth,
    alignedTop + alignedHeight
  )
}

fun WindowPosition.toPoint(): Point {
  // Unspecified positions map to Point zero, the same value calcTrayWidgetPosition reads as no
  // location.
  return if (!this.isSpecified) Point.Companion.zero
  else Point(x.value.toInt(), y.value.toInt())
}

fun Rect.toDpRect(): DpRect = DpRect(
  left = this.left.dp,
  top = this.top.dp,
  right = this.right.dp,
  bottom = this.bottom.dp
)
