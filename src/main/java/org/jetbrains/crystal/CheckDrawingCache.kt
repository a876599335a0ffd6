/*
 * Groups a check path, a measure for it and a path to draw, created together.
 */
package org.jetbrains.crystal

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure

private class CheckDrawingCache(
  val checkPath: Path = Path(),
  val pathMeasure: PathMeasure = PathMeasure(),
  val pathToDraw: Path = Path(),
)
