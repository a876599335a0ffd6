/*
 * Supplies a 16 by 16 vector icon as an extension property on Gateway. It is built once on first
 * read and cached in a file-private variable. The getter returns the cached ImageVector when one
 * exists. Otherwise it runs ImageVector.Builder with two even-odd filled paths, stores the built
 * result and returns it, so every later read gets that same instance.
 */
package com.jetbrains.toolbox.gateway.images.assets

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import com.jetbrains.toolbox.ui.icons.Gateway
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

val Gateway.DownloadLocally: ImageVector
    get() {
        // Every read after the first returns here, so the path data below is turned into a vector
        // only once while the variable holds a value.
        if (_download != null) {
            return _download!!
        }
        // The viewport matches the 16 dp default size, so one path unit is one dp at default size;
        // a coordinate of 8.0 lands at the horizontal centre.
        _download = ImageVector.Builder(
            name = "Download",
            defaultWidth = 16.0.dp,
            defaultHeight = 16.0.dp,
            viewportWidth = 16.0f,
            viewportHeight = 16.0f
        ).apply {
            // The first path is a band one unit wide between an outer contour (x 2 to 14, y 1 to
            // 9) and an inner one offset inward by a unit, left open at the bottom between x 5 and
            // x 10.
            path(
                fill = SolidColor(Color(0xFF1D273D)),
                fillAlpha = 0.9f,
                pathFillType = PathFillType.EvenOdd
            ) {
                moveTo(10.6939f, 4.2134f)
                lineTo(10.842f, 4.9647f)
                lineTo(11.6059f, 5.0176f)
                curveTo(12.3919f, 5.0720f, 13.0f, 5.7156f, 13.0f, 6.5f)
                curveTo(13.0f, 7.3277f, 12.3277f, 8.0f, 11.5f, 8.0f)
                horizontalLineTo(10.0f)
                verticalLineTo(9.0f)
                horizontalLineTo(11.5f)
                curveTo(12.880f, 9.0f, 14.0f, 7.880f, 14.0f, 6.5f)
                curveTo(14.0f, 5.18f, 12.975f, 4.11f, 11.675f, 4.02f)
                curveTo(11.335f, 2.295f, 9.82f, 1.0f, 8.0f, 1.0f)
                curveTo(6.555f, 1.0f, 5.300f, 1.820f, 4.675f, 3.020f)
                curveTo(3.170f, 3.180f, 2.0f, 4.455f, 2.0f, 6.0f)
                curveTo(2.0f, 7.655f, 3.345f, 9.0f, 5.0f, 9.0f)
                verticalLineTo(8.0f)
                curveTo(3.8973f, 8.0f, 3.0f, 7.1027f, 3.0f, 6.0f)
                curveTo(3.0f, 4.9706f, 3.7800f, 4.1208f, 4.7807f, 4.0144f)
                lineTo(5.3141f, 3.9577f)
                lineTo(5.5619f, 3.4819f)
                curveTo(6.0218f, 2.599f, 6.9429f, 2.0f, 8.0f, 2.0f)
                curveTo(9.3328f, 2.0f, 10.4444f, 2.9477f, 10.6939f, 4.2134f)
                close()
            }
            path(
                fill = SolidColor(Color(0xFF1D273D)),
                fillAlpha = 0.9f,
                pathFillType = PathFillType.EvenOdd,
            ) {
                // The second path is a vertical stem from y 7 down to about 12.29, with two
                // diagonal strokes meeting at the tip (7.5, 14); the corners are rounded with
                // half-unit curves.
                moveTo(7.5f, 7.0f)
                curveTo(7.2239f, 7.0f, 7.0f, 7.2239f, 7.0f, 7.5f)
                verticalLineTo(12.2929f)
                lineTo(5.3535f, 10.6464f)
                curveTo(5.1583f, 10.4512f, 4.8417f, 10.4512f, 4.6465f, 10.6464f)
                curveTo(4.4512f, 10.8417f, 4.4512f, 11.1583f, 4.6465f, 11.3536f)
                lineTo(7.1465f, 13.8536f)
                curveTo(7.1944f, 13.9015f, 7.2496f, 13.9377f, 7.3086f, 13.9621f)
                curveTo(7.3667f, 13.9861f, 7.4303f, 13.9996f, 7.497f, 14.0f)
                curveTo(7.498f, 14.0f, 7.499f, 14.0f, 7.5f, 14.0f)
                curveTo(7.501f, 14.0f, 7.502f, 14.0f, 7.503f, 14.0f)
                curveTo(7.6388f, 13.9992f, 7.7618f, 13.9443f, 7.8514f, 13.8557f)
                // The moveTo starts a new subpath about 0.003 units from where the previous curve
                // ended, so the right half of the tip continues from there; neither subpath is
                // closed, and filling closes each one implicitly.
                moveTo(7.854f, 13.8531f)
                lineTo(10.3536f, 11.3536f)
                curveTo(10.5488f, 11.1583f, 10.5488f, 10.8417f, 10.3536f, 10.6464f)
                curveTo(10.1583f, 10.4512f, 9.8417f, 10.4512f, 9.6465f, 10.6464f)
                lineTo(8.0f, 12.2929f)
                verticalLineTo(7.5f)
                curveTo(8.0f, 7.2239f, 7.7761f, 7.0f, 7.5f, 7.0f)
            }
        }.build()

        // The variable is only ever assigned a built, non-null vector, so the !! after the
        // assignment above holds.
        return _download!!
    }

/**
 * Starts null, and only the getter above assigns it.
 */
private var _download: ImageVector? = null
