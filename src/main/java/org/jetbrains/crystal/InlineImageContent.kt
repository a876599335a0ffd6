/*
 * Shows an inline image by url suffix: ".gif" urls are decoded again from the raw bytes into a
 * Skia codec and animated by GifAnimation at the target size, while other urls draw the decoded
 * image as a bitmap described by the alt text.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.Density

import org.jetbrains.crystal.animations.GifAnimation
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Data
import org.jetbrains.skia.Image as SkiaImage

internal class InlineImageContent(
    private val url: String,
    private val density: Density,
    private val image: SkiaImage,
    private val actualWidth: Dp,
    private val actualHeight: Dp,
    private val imageData: ByteArray
) {

    @Composable
    operator fun invoke(alt: String) {
        if (url.endsWith(".gif")) {
            // Scale fits the decoded pixels to the target size in pixels: 100 dp at density 2 is
            // 200 px, so a 50 px wide image gets scaleX 4.
            val scaleX = with(density) { actualWidth.toPx() / image.width }
            val scaleY = with(density) { actualHeight.toPx() / image.height }
            val codec = Codec.makeFromData(Data.makeFromBytes(imageData))
            GifAnimation(codec, scaleX, scaleY, Modifier.size(actualWidth, actualHeight))
        } else {
            Image(bitmap = image.toComposeImageBitmap(), contentDescription = alt)
        }
    }
}
