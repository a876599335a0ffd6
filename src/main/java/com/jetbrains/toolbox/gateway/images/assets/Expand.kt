/*
 * Provides a 16 by 16 icon on Gateway made of two stroked chevrons, built on first read and cached
 * in a file-private variable. Both paths use a fully transparent fill and a one-unit, round-capped
 * stroke, so only the lines show.
 */
package com.jetbrains.toolbox.gateway.images.assets

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import com.jetbrains.toolbox.ui.icons.Gateway
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

val Gateway.Expand: ImageVector
    get() {
        if (_expand != null) {
            return _expand!!
        }
        _expand = ImageVector.Builder(
            name = "Expand",
            defaultWidth = 16.0.dp,
            defaultHeight = 16.0.dp,
            viewportWidth = 16.0f,
            viewportHeight = 16.0f
        ).apply {
            // Left chevron: from (6.5, 5) to the point (3.5, 8) and back to (6.5, 11), so it
            // points left.
            path(
                fill = SolidColor(Color(0x00000000)),
                stroke = SolidColor(Color(0xFFD6D7D8)),
                strokeLineWidth = 1.0f,
                strokeLineCap = StrokeCap.Round
            ) {
                moveTo(6.5f, 5f)
                lineTo(3.5f, 8f)
                lineTo(6.5f, 11f)
            }
            // Mirrors the left chevron around x 8, with 12.5 mapping to 3.5 and 9.5 to 6.5, so it
            // points right.
            path(
                fill = SolidColor(Color(0x00000000)),
                stroke = SolidColor(Color(0xFFD6D7D8)),
                strokeLineWidth = 1.0f,
                strokeLineCap = StrokeCap.Round
            ) {
                moveTo(12.5f, 11f)
                lineTo(9.5f, 8f)
                lineTo(12.5f, 5f)
            }
        }.build()

        return _expand!!
    }

/**
 * Starts null, and only the getter above assigns it.
 */
private var _expand: ImageVector? = null
