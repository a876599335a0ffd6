/*
 * Builds the AI Assistant icon as a 48 by 48 Compose vector image the first time it is read, then
 * caches it in a file-private variable. The Gateway.AiAssistant extension property checks that
 * cache first. If the cache is empty, it runs ImageVector.Builder with a single path filled by a
 * two-color linear gradient, then stores and returns the result. The path holds two closed shapes
 * drawn with a mix of absolute and relative commands.
 */
@file:JvmName("AiAssistantKt")

package com.jetbrains.toolbox.gateway.images.assets

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import com.jetbrains.toolbox.ui.icons.Gateway
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Null until the getter first runs; after that every read returns this same instance.
 */
private var _aiAssistant: ImageVector? = null

val Gateway.AiAssistant: ImageVector
    get() {
        if (_aiAssistant != null) {
            return _aiAssistant!!
        }
        // The viewport matches the default size, so one path unit is one dp at default size.
        _aiAssistant = ImageVector.Builder(
            name = "AiAssistant",
            defaultWidth = 48.dp,
            defaultHeight = 48.dp,
            viewportWidth = 48f,
            viewportHeight = 48f,
        ).apply {
            // The gradient runs from (4.75, 8.64) to (70.61, 59.75), well past the 48-unit
            // viewport, so the end color is only partly reached inside the icon. Because stroke is
            // null, the stroke settings here draw nothing.
            path(
                fill = Brush.linearGradient(
                    0.0f to Color(0xFF955AE0),
                    1.0f to Color(0xFF4D67F0),
                    start = Offset(4.74626f, 8.63622f),
                    end = Offset(70.6068f, 59.748f)
                ),
                stroke = null,
                strokeLineWidth = 1.0f,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Miter,
                strokeLineMiter = 1.0f,
                pathFillType = PathFillType.NonZero
            ) {
                // Relative commands are offsets from the current point. For example, the curve two
                // lines down ends at (19.08 + 24.42, 4.5 + 16.38) = (43.5, 20.88).
                moveTo(3.72f, 8.16f)
                curveTo(8.04f, 5.7f, 13.98f, 4.5f, 19.08f, 4.5f)
                curveToRelative(14.94f, 0f, 24.42f, 6.96f, 24.42f, 16.38f)
                curveToRelative(0f, 7.5f, -6.54f, 12.12f, -15.24f, 12.12f)
                curveToRelative(-7.02f, 0f, -12.24f, -2.58f, -12.24f, -6f)
                curveToRelative(0f, -3.24f, 3.3f, -4.8f, 7.98f, -3f)
                lineToRelative(1.2f, -3.66f)
                curveTo(17.94f, 18f, 11.94f, 21.3f, 11.94f, 27f)
                // Mirrors the previous curve's second control point to get this curve's first one,
                // which keeps the join smooth.
                reflectiveCurveToRelative(7.08f, 9.78f, 16.56f, 9.78f)
                curveToRelative(11.28f, 0f, 19.5f, -6.24f, 19.5f, -15.9f)
                curveTo(48f, 8.82f, 36.6f, 0f, 19.08f, 0f)
                curveToRelative(-5.64f, 0f, -12f, 1.44f, -17.22f, 4.26f)
                lineToRelative(1.86f, 3.9f)
                close()

                // After close, the current point returns to the first shape's start (3.72, 8.16),
                // so the second shape begins at (44.28, 39.84).
                moveToRelative(40.56f, 31.68f)
                curveToRelative(-4.32f, 2.46f, -10.26f, 3.66f, -15.36f, 3.66f)
                curveToRelative(-14.94f, 0f, -24.42f, -6.96f, -24.42f, -16.38f)
                curveTo(4.5f, 19.62f, 11.04f, 15f, 19.74f, 15f)
                curveToRelative(7.02f, 0f, 12.24f, 2.58f, 12.24f, 6f)
                curveToRelative(0f, 3.24f, -3.3f, 4.8f, -7.98f, 3f)
                lineToRelative(-1.2f, 3.66f)
                curveTo(30.06f, 30f, 36.06f, 26.7f, 36.06f, 21f)
                reflectiveCurveToRelative(-7.08f, -9.78f, -16.56f, -9.78f)
                curveTo(8.22f, 11.22f, 0f, 17.46f, 0f, 27.12f)
                curveTo(0f, 39.18f, 11.4f, 48f, 28.92f, 48f)
                curveToRelative(5.64f, 0f, 12f, -1.44f, 17.22f, -4.26f)
                lineToRelative(-1.86f, -3.9f)
                close()
            }
        }.build()
        // The assertion holds because the built vector was assigned just above.
        return _aiAssistant!!
    }
