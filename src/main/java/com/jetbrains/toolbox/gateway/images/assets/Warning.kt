/*
 * Builds a 16dp warning icon as a Compose ImageVector once, on first access, and exposes it as an
 * extension property on Gateway. The getter checks the file-private cache, builds and stores the
 * vector if the cache is empty, and returns the stored instance on every later access.
 */
package com.jetbrains.toolbox.gateway.images.assets

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import com.jetbrains.toolbox.ui.icons.Gateway
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

val Gateway.Warning: ImageVector
    get() {
        if (_warning != null) {
            return _warning!!
        }
        _warning = ImageVector.Builder(
            name = "Warning",
            defaultWidth = 16.0.dp,
            defaultHeight = 16.0.dp,
            viewportWidth = 16.0f,
            viewportHeight = 16.0f
        ).apply {
            // The even-odd fill type makes the inner subpaths cut holes in the outer shape, so the
            // exclamation mark shows as transparent inside the yellow rounded triangle.
            path(
                fill = SolidColor(Color(0xFFF2C55C)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Miter,
                strokeLineMiter = 4.0f,
                pathFillType = PathFillType.EvenOdd
            ) {
                moveTo(1.276f, 10.8634f)
                lineTo(6.3028f, 1.989f)
                curveTo(7.0498f, 0.6703f, 8.9489f, 0.6703f, 9.6959f, 1.989f)
                lineTo(14.7227f, 10.8634f)
                curveTo(15.516f, 12.2639f, 14.5047f, 14.0f, 12.8956f, 14.0f)
                horizontalLineTo(3.1031f)
                curveTo(1.494f, 14.0f, 0.4827f, 12.2639f, 1.276f, 10.8634f)
                // Second subpath: a capsule 2 units wide running from y 4 to y 8.5, forming the
                // exclamation stroke.
                moveTo(9.0f, 5.0f)
                curveTo(9.0f, 4.4477f, 8.5523f, 4.0f, 8.0f, 4.0f)
                curveTo(7.4477f, 4.0f, 7.0f, 4.4477f, 7.0f, 5.0f)
                verticalLineTo(7.5f)
                curveTo(7.0f, 8.0523f, 7.4477f, 8.5f, 8.0f, 8.5f)
                curveTo(8.5523f, 8.5f, 9.0f, 8.0523f, 9.0f, 7.5f)
                lineTo(9.0f, 5.0f)
                // Third subpath: a circle of radius 1 centred at (8, 11), forming the exclamation
                // dot.
                moveTo(8.0f, 12.0f)
                curveTo(8.5523f, 12.0f, 9.0f, 11.5523f, 9.0f, 11.0f)
                curveTo(9.0f, 10.4477f, 8.5523f, 10.0f, 8.0f, 10.0f)
                curveTo(7.4477f, 10.0f, 7.0f, 10.4477f, 7.0f, 11.0f)
                curveTo(7.0f, 11.5523f, 7.4477f, 12.0f, 8.0f, 12.0f)
                close()
            }
        }.build()
        return _warning!!
    }

/**
 * Stays null until the getter's first call, then holds the built vector.
 */
private var _warning: ImageVector? = null
