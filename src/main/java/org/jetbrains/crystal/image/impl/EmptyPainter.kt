/*
 * A painter with no size that draws nothing; this code uses it for blank images and for SVG or PNG
 * data that cannot be loaded.
 */
package org.jetbrains.crystal.image.impl

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter

/**
 * An empty painter that does nothing
 */
internal object EmptyPainter : Painter() {
    override val intrinsicSize: Size
        get() = Size.Unspecified

    override fun DrawScope.onDraw() {}
}
