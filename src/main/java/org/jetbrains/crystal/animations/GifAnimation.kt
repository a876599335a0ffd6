package org.jetbrains.crystal.animations

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Image

/**
 * Simple Gif animation backed by Skia
 */
internal class GifAnimation(private val codec: Codec) {

  private val bitmap = Bitmap().apply { allocPixels(codec.imageInfo) }
  /**
   * Codec frame durations in milliseconds, scaled to nanoseconds to match the frame clock passed
   * to update.
   */
  private val durations = codec.framesInfo.map { it.duration * 1_000_000L }
  private val totalDuration = durations.sum()

  private var startTime = -1L
  private var lastFrame = 0
  private var lastDuration = 0L

  var frame by mutableStateOf(0)

  fun update(nanoTime: Long) {
    // The first update becomes time zero; later times wrap modulo the whole loop length.
    if (startTime == -1L) startTime = nanoTime
    frame = if (totalDuration > 0) frameOf((nanoTime - startTime) % totalDuration) else 0
  }

  private fun frameOf(time: Long): Int {
    // Resumes from the cached frame instead of rescanning from 0; an earlier time or no match resets the cache.
    if (time < lastDuration) {
      lastFrame = 0
      lastDuration = 0
    }
    var duration = lastDuration

    // Continue search from the lastFrame
    for (i in lastFrame..durations.lastIndex) {
      if (time < duration + durations[i]) {
        lastFrame = i
        lastDuration = duration
        return i
      }

      duration += durations[i]
    }

    lastFrame = 0
    lastDuration = 0
    return 0
  }

  fun draw(canvas: Canvas) {
    codec.readPixels(bitmap, frame)
    canvas.drawImage(Image.makeFromBitmap(bitmap), 0f, 0f)
  }
}
