/*
 * Plays a Skia-decoded animation in a Compose Canvas. A launched effect advances a GifAnimation,
 * remembered per codec, to each frame time. The canvas then draws the current frame, scaled from
 * the top-left corner.
 */
package org.jetbrains.crystal.animations

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import org.jetbrains.skia.Codec

@Composable
fun GifAnimation(codec: Codec, scaleX: Float, scaleY: Float, modifier: Modifier = Modifier) {
  // Keyed on codec, so a new codec starts a fresh animation from frame 0.
  val animation = remember(codec) { GifAnimation(codec) }

  LaunchedEffect(animation) {
    while (true) {
      // Suspends until the next frame and passes its nanosecond time to update.
      withFrameNanos { animation.update(it) }
    }
  }

  Canvas(modifier) {
    withTransform({ scale(scaleX, scaleY, Offset.Zero) }) {
      drawIntoCanvas { canvas -> animation.draw(canvas.nativeCanvas) }
    }
  }
}
