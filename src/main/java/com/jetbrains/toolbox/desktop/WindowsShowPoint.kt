/*
 * Maps a corner choice to the pixel at that corner of a screen's bounds minus its insets.
 */
package com.jetbrains.toolbox.desktop

import com.jetbrains.toolbox.Point

import java.awt.Insets
import java.awt.Rectangle

internal enum class WindowsShowPoint {
  TOP_RIGHT,
  BOTTOM_LEFT,
  BOTTOM_RIGHT;

  /**
   * The -1 keeps the point on the last pixel inside the area, so 1920×1080 bounds with a 40-pixel
   * bottom inset give (1919, 1039) for BOTTOM_RIGHT.
   */
  fun getOnScreen(displaySize: Rectangle, displayInsets: Insets): Point = when (this) {
    TOP_RIGHT -> Point(
      displaySize.x + displaySize.width - displayInsets.right - 1,
      displaySize.y + displayInsets.top
    )

    BOTTOM_LEFT -> Point(
      displaySize.x + displayInsets.left,
      displaySize.y + displaySize.height - displayInsets.bottom - 1
    )

    BOTTOM_RIGHT -> Point(
      displaySize.x + displaySize.width - displayInsets.right - 1,
      displaySize.y + displaySize.height - displayInsets.bottom - 1
    )
  }
}
