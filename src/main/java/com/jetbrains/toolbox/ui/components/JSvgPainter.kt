/*
 * Turns SVG bytes into a Compose Painter. The bytes are parsed once, when the painter is built.
 * Each draw then rasterizes the parsed document into a new ARGB bitmap at the current draw size
 * and draws that bitmap. If parsing fails, the document stays null, the intrinsic size becomes 1×1
 * and every draw paints the transparent fallback. A render failure falls back the same way for
 * that draw only.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.github.weisj.jsvg.attributes.ViewBox
import com.github.weisj.jsvg.parser.DefaultParserProvider
import com.github.weisj.jsvg.parser.LoaderContext
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import org.tinylog.kotlin.Logger

class JSvgPainter(byteArray: ByteArray) : Painter() {
    /**
     * Any Throwable during loading is caught, so a bad input yields a null document instead of
     * failing construction.
     */
    private val svgDoc = try {
        ByteArrayInputStream(byteArray).use {
            svgLoader.load(
                it,
                null,
                LoaderContext.builder()
                    .parserProvider(DefaultParserProvider())
                    .build()
            )
        }
    } catch (t: Throwable) {
        // The whole input is decoded as UTF-8 text and logged, so large or binary input makes a
        // long message.
        Logger.error(t, "Failed to load SVG image ${byteArray.decodeToString()}")
        null
    }

    override val intrinsicSize: Size
        get() {
            val s = svgDoc?.size()
            return if (s != null) {
                Size(s.width, s.height)
            } else {
                // Without a parsed document the painter reports 1×1 rather than a zero size.
                Size(1f, 1f)
            }
        }

    override fun DrawScope.onDraw() {
        if(svgDoc == null) {
            fallback()
            return
        }
        // The float draw size is truncated, so a 10.7 by 4.2 area renders into a 10 by 4 bitmap.
        val b = BufferedImage(size.width.toInt(), size.height.toInt(), BufferedImage.TYPE_INT_ARGB)
        val g = b.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        try {
            svgDoc.render(
                null, g, ViewBox(
                    0f, 0f, size.width, size.height
                )
            )
            drawImage(b.toComposeImageBitmap())
        }catch (t: Throwable){
            Logger.error(t, "Failed to render SVG image, falling back to placeholder")
            fallback()
        } finally {
            // Disposal sits in finally so the graphics context is released whether rendering
            // succeeds or throws.
            g.dispose()
        }

    }

    private fun DrawScope.fallback(){
        drawRect(Color.Transparent)
    }
}
