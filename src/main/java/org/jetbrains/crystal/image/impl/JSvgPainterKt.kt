package org.jetbrains.crystal.image.impl

import androidx.compose.ui.graphics.painter.Painter
import com.github.weisj.jsvg.parser.LoaderContext
import com.github.weisj.jsvg.parser.SVGLoader

/**
 * One loader is shared by every call to jSvgPainter.
 */
private val svgLoader = SVGLoader()

internal fun jSvgPainter(data: ByteArray): Painter? {
    // Data that cannot be parsed gives null; rememberDataPainter turns it into EmptyPainter.
    val svgDocument = svgLoader.load(data.inputStream(), null, LoaderContext.createDefault()) ?: return null
    return JSvgPainter(svgDocument)
}
