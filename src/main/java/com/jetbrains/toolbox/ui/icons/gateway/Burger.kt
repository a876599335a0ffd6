/*
 * Draws the Burger icon as three stroked horizontal bars, each running from x=2 to x=14 in a
 * 16-unit viewport. The ImageVector is built on the first read of Gateway.Burger and stored in a
 * private file-level variable, so every later read returns that same instance.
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
 * Cache for the built vector, where null means it has not been built yet. The suppression silences
 * the naming inspection that flags the leading underscore.
 */
@Suppress("ObjectPropertyName")
private var _burger: ImageVector? = null

// SVG vector asset
val Gateway.Burger: ImageVector
    get() {
        // After the first build, each read returns the cached vector without running the builder
        // again.
        if (_burger != null) {
            return _burger!!
        }

        // The viewport is 16 units and the default size is 16dp, so one path unit maps to one dp.
        _burger = ImageVector.Builder(
            name = "Burger",
            defaultWidth = 16.dp,
            defaultHeight = 16.dp,
            viewportWidth = 16f,
            viewportHeight = 16f,
        ).apply {

            // path data
            path(
                fill = SolidColor(Color(0x00000000)),
                stroke = SolidColor(Color(0xFFA8A8A9)),
                fillAlpha = 1f,
                strokeAlpha = 1f,
                strokeLineWidth = 1f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Miter,
                strokeLineMiter = 4f,
                pathFillType = PathFillType.NonZero,
            ) {
                // Top bar at y≈2.5. The round caps add half the 1-unit stroke width at each end,
                // so it spans x=1.5 to 14.5.
                moveTo(2f, 2.5014f)
                horizontalLineTo(14f)
            }

            // path data
            path(
                fill = SolidColor(Color(0x00000000)),
                stroke = SolidColor(Color(0xFFA8A8A9)),
                fillAlpha = 1f,
                strokeAlpha = 1f,
                strokeLineWidth = 1f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Miter,
                strokeLineMiter = 4f,
                pathFillType = PathFillType.NonZero,
            ) {
                // Middle bar, 5 units below the top bar.
                moveTo(2f, 7.5014f)
                horizontalLineTo(14f)
            }

            // path data
            path(
                fill = SolidColor(Color(0x00000000)),
                stroke = SolidColor(Color(0xFFA8A8A9)),
                fillAlpha = 1f,
                strokeAlpha = 1f,
                strokeLineWidth = 1f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Miter,
                strokeLineMiter = 4f,
                pathFillType = PathFillType.NonZero,
            ) {
                // Bottom bar, about 5 units lower (7.5014 to 12.5), so the three bars are almost
                // evenly spaced.
                moveTo(2f, 12.5f)
                horizontalLineTo(14f)
            }
        }.build()

        // Kotlin cannot smart-cast a mutable top-level var, so `!!` is required. The assignment
        // just above guarantees the value is not null.
        return _burger!!
    }
