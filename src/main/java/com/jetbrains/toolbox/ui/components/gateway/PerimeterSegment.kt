package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.ui.geometry.Offset

/**
 * One piece of a rounded rectangle's outline, walked clockwise by the animated border: a straight
 * edge or a corner arc, each with its length along the outline.
 */
sealed class PerimeterSegment {
    abstract val length: Float

    data class Line(val start: Offset, val end: Offset, override val length: Float) : PerimeterSegment() {
        companion object {
            /**
             * Null for an edge of no length (a side fully taken by its corners).
             */
            fun build(start: Offset, end: Offset, length: Float): Line? =
                if (length > 0f) Line(start, end, length) else null
        }
    }

    data class Arc(
        val center: Offset,
        val radius: Float,
        val startAngle: Float,
        val sweepAngle: Float,
        override val length: Float,
    ) : PerimeterSegment() {
        companion object {
            /**
             * Null for a corner of no length (a square corner).
             */
            fun build(center: Offset, radius: Float, startAngle: Float, sweepAngle: Float, length: Float): Arc? =
                if (length > 0f) Arc(center, radius, startAngle, sweepAngle, length) else null
        }
    }
}
