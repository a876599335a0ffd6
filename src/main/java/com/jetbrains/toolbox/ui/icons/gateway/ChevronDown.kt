/*
 * Builds a downward chevron as two grey strokes, 1 unit wide with round caps, that meet at a lower
 * tip. It is built on the first read of Gateway.ChevronDown and cached.
 */
package com.jetbrains.toolbox.ui.icons.gateway

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ui.icons.Gateway

/**
 * Cache for the built vector, where null means it has not been built yet.
 */
@Suppress("ObjectPropertyName")
private var _chevronDown: ImageVector? = null

// SVG vector asset
val Gateway.ChevronDown: ImageVector
    get() {
        // Reuses the cached vector on every read after the first.
        if (_chevronDown != null) {
            return _chevronDown!!
        }

        // A 16-unit viewport at 16dp, so path units equal dp.
        _chevronDown = ImageVector.Builder(
            name = "ChevronDown",
            defaultWidth = 16.dp,
            defaultHeight = 16.dp,
            viewportWidth = 16f,
            viewportHeight = 16f,
        ).apply {

            // path data
            path(
                fill = SolidColor(Color(0x00000000)),
                stroke = SolidColor(Color(0xFFB4B8BF)),
                fillAlpha = 1f,
                strokeAlpha = 1f,
                strokeLineWidth = 1f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Miter,
                strokeLineMiter = 4f,
                pathFillType = PathFillType.NonZero,
            ) {
                //M11.5 6.25L8 9.75L4.5 6.25
                moveTo(11.5f, 6.25f)
                // Goes down-left from (11.5,6.25) to the tip at (8,9.75), which is 3.5 each way,
                // with the tip centred at x=8.
                lineTo(8f, 9.75f)
                // Mirrors the first stroke about x=8, so the chevron is 7 units wide and 3.5 tall.
                lineTo(4.5f, 6.25f)
            }
        }.build()

        // The `!!` is needed because a mutable top-level var cannot be smart-cast, and it was just
        // assigned.
        return _chevronDown!!
    }
