/*
 * Builds a 16-unit checkmark as one open path with no fill: a dark stroke at 90% alpha, 1.5 wide,
 * with round caps and joins. It is built on the first read of Gateway.Checkmark and cached for all
 * later reads.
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
private var _checkmark: ImageVector? = null

// SVG vector asset
val Gateway.Checkmark: ImageVector
    get() {
        // Returns the cached vector once it exists.
        if (_checkmark != null) {
            return _checkmark!!
        }

        _checkmark = ImageVector.Builder(
            name = "Checkmark",
            defaultWidth = 16.dp,
            defaultHeight = 16.dp,
            viewportWidth = 16f,
            viewportHeight = 16f,
        ).apply {

            // path data
            path(
                fill = SolidColor(Color(0x00000000)),
                stroke = SolidColor(Color(0xFF1D273D)),
                strokeAlpha = .9f,
                fillAlpha = 1f,
                strokeLineWidth = 1.5f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
                strokeLineMiter = 4f,
                pathFillType = PathFillType.NonZero,
            ) {
                //M2.5 8.25L6 11.75L13.5 4.25
                moveTo(2.5f, 8.25f)
                // Short stroke from (2.5,8.25) to (6,11.75), which is 3.5 across and 3.5 down, a
                // 45° slope.
                lineTo(6f, 11.75f)
                // Long stroke up to (13.5,4.25), which is 7.5 across and 7.5 up, also at 45°.
                lineTo(13.5f, 4.25f)
            }
        }.build()

        // The `!!` is needed because a mutable top-level var cannot be smart-cast.
        return _checkmark!!
    }
