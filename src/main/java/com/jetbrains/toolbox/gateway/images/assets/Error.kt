/*
 * Provides a 16 by 16 error icon on Gateway, drawn with one even-odd filled path. Like the other
 * icon properties, it is built lazily on first read and then cached in a file-private variable.
 */
package com.jetbrains.toolbox.gateway.images.assets

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import com.jetbrains.toolbox.ui.icons.Gateway
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

val Gateway.Error: ImageVector
    get() {
        if (_error != null) {
            return _error!!
        }
        _error = ImageVector.Builder(
            name = "Error",
            defaultWidth = 16.0.dp,
            defaultHeight = 16.0.dp,
            viewportWidth = 16.0f,
            viewportHeight = 16.0f
        ).apply {
            // With EvenOdd, the two later subpaths lie inside the circle and are cut out of it as
            // holes rather than filled over.
            path(
                fill = SolidColor(Color(0xFFE55765)),
                pathFillType = PathFillType.EvenOdd,
                ) {
                // Four cubic curves with control offset 3.866 (0.552 of the radius 7) approximate
                // a circle centred at (8, 8).
                moveTo(8f, 15f)
                curveTo(11.866f, 15f, 15f, 11.866f, 15f, 8f)
                curveTo(15f, 4.134f, 11.866f, 1f, 8f, 1f)
                curveTo(4.134f, 1f, 1f, 4.134f, 1f, 8f)
                curveTo(1f, 11.866f, 4.134f, 15f, 8f, 15f)
                close()

                // A bar two units wide from y 4 to 8.5 with semicircular ends of radius one.
                moveTo(8f, 4f)
                curveTo(8.5523f, 4f, 9f, 4.4477f, 9f, 5f)
                verticalLineTo(7.5f)
                curveTo(9f, 8.0523f, 8.5523f, 8.5f, 8f, 8.5f)
                curveTo(7.4477f, 8.5f, 7f, 8.0523f, 7f, 7.5f)
                verticalLineTo(5f)
                curveTo(7f, 4.4477f, 7.4477f, 4f, 8f, 4f)
                close()

                // A dot of radius 1 centred at (8, 11).
                moveTo(9f, 11f)
                curveTo(9f, 11.5523f, 8.5523f, 12f, 8f, 12f)
                curveTo(7.4477f, 12f, 7f, 11.5523f, 7f, 11f)
                curveTo(7f, 10.4477f, 7.4477f, 10f, 8f, 10f)
                curveTo(8.5523f, 10f, 9f, 10.4477f, 9f, 11f)
                close()
            }
        }.build()

        // Only a built, non-null vector is ever assigned to the cache, so the !! here holds.
        return _error!!
    }

private var _error: ImageVector? = null
