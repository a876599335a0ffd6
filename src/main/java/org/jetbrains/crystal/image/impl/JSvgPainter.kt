/*
 * Turns SVG bytes into a Compose painter that rasterises the parsed document with Java2D at
 * whatever size it is drawn. While the draw size stays the same, each draw reuses the last bitmap.
 * When the size changes, the document is rendered again into a new ARGB BufferedImage and
 * converted to an ImageBitmap. The painter stores alpha and color filter and applies them when it
 * draws the bitmap. jSvgPainter parses the bytes with a single shared loader and returns null when
 * parsing yields no document.
 */
package org.jetbrains.crystal.image.impl

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.github.weisj.jsvg.SVGDocument
import com.github.weisj.jsvg.attributes.ViewBox
import org.tinylog.kotlin.Logger
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import com.github.weisj.jsvg.parser.LoaderContext
import com.github.weisj.jsvg.parser.SVGLoader

internal class JSvgPainter(private val svgDocument: SVGDocument) : Painter() {
    private var alpha = 1.0f
    private var colorFilter: ColorFilter? = null
    private var previousDrawSize = Size.Unspecified
    private var cachedImageBitmap: ImageBitmap? = null

    /**
     * The intrinsic size is the SVG document's own width and height.
     */
    override val intrinsicSize = svgDocument.size().let { Size(it.width, it.height) }

    /**
     * Returning true tells Compose that this painter applies the alpha itself in onDraw, which it
     * also does for the color filter below.
     */
    override fun applyAlpha(alpha: Float): Boolean {
        this.alpha = alpha
        return true
    }

    override fun applyColorFilter(colorFilter: ColorFilter?): Boolean {
        this.colorFilter = colorFilter
        return true
    }

    override fun DrawScope.onDraw() {

        val bitmap = drawOrGetCachedBitmap(size)
        // A null bitmap comes from an empty size or a failed render, and it draws a fully
        // transparent rectangle, so nothing shows.
        if (bitmap == null) {
            drawRect(
                color = Color.Transparent,
            )
        } else {
            drawImage(
                bitmap,
                alpha = alpha,
                colorFilter = colorFilter,
            )
        }
    }

    private fun drawOrGetCachedBitmap(size: Size): ImageBitmap? {
        // Re-use the same bitmap if we are asked to paint at the same size
        return if (previousDrawSize == size) {
            cachedImageBitmap
        } else {
            // The result is cached even when it is null, so an empty or failed render is not
            // retried until the size changes. For example, two draws at 24 by 24 render only once.
            drawToImageBitmap(size).also {
                previousDrawSize = size
                cachedImageBitmap = it
            }
        }
    }

    private fun drawToImageBitmap(size: Size): ImageBitmap? {
        val image = drawSVGToBufferedImage(size)
        // Asks the new bitmap to prepare for drawing before it is cached and reused.
        return image?.toComposeImageBitmap().also { it?.prepareToDraw() }
    }

    private fun drawSVGToBufferedImage(size: Size): BufferedImage? {
        // An empty area cannot back a BufferedImage
        if (size.width.toInt() <= 0 || size.height.toInt() <= 0) return null
        // Pixel dimensions are the draw size truncated toward zero. For example, 23.8 by 16.2
        // gives a 23 by 16 image, and anything under one pixel was already turned away above.
        val image = BufferedImage(size.width.toInt(), size.height.toInt(), BufferedImage.TYPE_INT_ARGB)
        val g = image.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        return try {
            // The view box spans the requested size, so the document is fitted to it. Any render
            // failure is logged and turned into null, and the graphics context is disposed in
            // every case.
            svgDocument.render(null, g, ViewBox(0f, 0f, size.width, size.height))
            image
        } catch (t: Throwable) {
            Logger.error(t, "Failed to render SVG image, falling back to placeholder")
            null
        } finally {
            g.dispose()
        }
    }
}

/**
 * One loader is shared by every call to jSvgPainter.
 */
private val svgLoader = SVGLoader()

internal fun jSvgPainter(data: ByteArray): Painter? {
    val svgDocument = svgLoader.load(data.inputStream(), null, LoaderContext.createDefault()) ?: return null
    return JSvgPainter(svgDocument)
}
