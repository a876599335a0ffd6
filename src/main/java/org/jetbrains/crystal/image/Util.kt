/*
 * Converts an AWT Image to a Compose ImageBitmap by drawing it onto a new ARGB BufferedImage of
 * the same size and converting that copy.
 */
package org.jetbrains.crystal.image

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap

import java.awt.Image
import java.awt.image.BufferedImage

fun Image.toImageBitmap(): ImageBitmap {
    val width = getWidth(null)
    val height = getHeight(null)
    val bufferedImage = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
    val g2d = bufferedImage.createGraphics()
    g2d.drawImage(this, 0, 0, null)
    // Releases the graphics context once the single draw is done.
    g2d.dispose()
    return bufferedImage.toComposeImageBitmap()
}
