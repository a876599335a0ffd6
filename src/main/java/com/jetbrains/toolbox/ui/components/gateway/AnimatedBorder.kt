/*
 * Draws a fixed-length gradient stroke (the "snake") that travels clockwise around a composable's
 * rounded-rectangle outline at constant speed. animatedBorder turns an endlessly repeating 0..1
 * progress value into a start distance along a perimeter it rebuilds on every draw from edge lines
 * and quarter-circle arcs. buildSnakePath walks that segment list from the start distance,
 * appending partial lines and arcs through addLineSubSegment and addArcSubSegment and wrapping
 * past the last segment, until the snake's length is used up. The resulting path is drawn twice:
 * first by drawGradientGlowPath as a wider, faint, blurred layer, then by drawGradientPath as the
 * thin bright stroke, both colored piece by piece according to AnimatedBorderStyle.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.skiaPaint
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.ui.LocalAnimatedBorderStyle

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

import org.jetbrains.crystal.theme.ThemeColor
import org.jetbrains.skia.FilterTileMode
import org.jetbrains.skia.ImageFilter

private val DefaultSnakeColor = ThemeColor(Color(0xFF4682FA), Color(0xFF167DFF))
/**
 * Width of the bright stroke; the glow pass also uses it as its base width.
 */
private val SnakeStrokeWidth = 2.dp
/**
 * The glow stroke is the base width plus half of this, and the blur layer extends half of this
 * beyond the bounds.
 */
private val SnakeGlowWidth = 12.dp

/**
 * Adds an animated light border ("snake") around the composable.
 *
 * Animation speed is constant. It forms a continuous loop because it is being animated along a perimeter path.
 * The snake's color fades along its length; the gradient depends on [AnimatedBorderStyle].
 * Theme-compliant colors are supported.
 *
 * @param cornerRadius Corner radius used when constructing the perimeter path.
 * @param traverseDurationMillis Time to traverse the whole perimeter once. Smaller value means faster speed.
 * @param color Theme-compliant color of the snake.
 * @param style Gradient style used for the animated snake.
 */
@Composable
fun Modifier.animatedBorder(
    cornerRadius: Dp,
    traverseDurationMillis: Int = 4000,
    color: ThemeColor = DefaultSnakeColor,
    style: AnimatedBorderStyle = LocalAnimatedBorderStyle.current,
): Modifier = composed {
    // Created inside composed, so each element using the modifier keeps its own transition;
    // RepeatMode.Restart jumps from 1 back to 0, which matches the same perimeter point, so the
    // loop shows no seam.
    val infiniteTransition = rememberInfiniteTransition()
    val progressOfSegment by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(traverseDurationMillis, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
    )
    // Resolved during composition, so the draw lambda captures a plain Color.
    val currentColor = color.current
    // progressOfSegment is read inside this lambda, so each animation frame only redraws and does
    // not recompose.
    drawWithContent {
        // Content is drawn first so the border is painted on top of it.
        drawContent()

        val width = size.width
        val height = size.height
        // Clamped to half the shorter side so opposite corners never overlap; for 200x100 px with
        // an 80 px request the radius becomes 50.
        val radius = min(cornerRadius.toPx(), min(width, height) / 2)
        // The snake is 90% of the longer side; 200x100 gives 180 px.
        val segmentLength = max(width, height) * 0.9f
        val horizontalLength = max(width - 2 * radius, 0f)
        val verticalLength = max(height - 2 * radius, 0f)

        val sweep = 90f
        // A 90° arc has length π/2 times the radius; radius 8 gives about 12.57.
        val arcLength = (PI.toFloat() / 180f * sweep) * radius

        // Segments run clockwise on screen (y down), starting at the top edge just after the
        // top-left corner, and each one ends where the next begins; listOfNotNull drops any build
        // that returns null.
        val segments = listOfNotNull(
            PerimeterSegment.Line.build(
                start = Offset(radius, 0f),
                end = Offset(width - radius, 0f),
                length = horizontalLength,
            ),
            PerimeterSegment.Arc.build(
                center = Offset(width - radius, radius),
                radius = radius,
                startAngle = 270f,
                sweepAngle = sweep,
                length = arcLength,
            ),
            PerimeterSegment.Line.build(
                start = Offset(width, radius),
                end = Offset(width, height - radius),
                length = verticalLength,
            ),
            PerimeterSegment.Arc.build(
                center = Offset(width - radius, height - radius),
                radius = radius,
                startAngle = 0f,
                sweepAngle = sweep,
                length = arcLength,
            ),
            PerimeterSegment.Line.build(
                start = Offset(width - radius, height),
                end = Offset(radius, height),
                length = horizontalLength,
            ),
            PerimeterSegment.Arc.build(
                center = Offset(radius, height - radius),
                radius = radius,
                startAngle = 90f,
                sweepAngle = sweep,
                length = arcLength,
            ),
            PerimeterSegment.Line.build(
                start = Offset(0f, height - radius),
                end = Offset(0f, radius),
                length = verticalLength,
            ),
            PerimeterSegment.Arc.build(
                center = Offset(radius, radius),
                radius = radius,
                startAngle = 180f,
                sweepAngle = sweep,
                length = arcLength,
            ),
        )

        // For 200x100 with radius 8: 2×184 + 2×84 + 4×12.57 ≈ 586.27.
        val perimeterLength = segments.sumOf { it.length.toDouble() }.toFloat()
        // Offset so that at progress 0 the snake's head sits exactly at distance 0; with the
        // numbers above, basePos = 406.27 and the snake covers 406.27..586.27.
        val basePos = (perimeterLength - segmentLength) % perimeterLength
        // basePos + progress from 0 to 1
        val startDistance = (basePos + progressOfSegment * perimeterLength) % perimeterLength
        val snakePathData = buildSnakePath(startDistance, segmentLength, segments)

        val base = SnakeStrokeWidth.toPx()
        val glow = SnakeGlowWidth.toPx()
        val colorBright = currentColor
        val colorTrans = currentColor.copy(alpha = 0f)
        // The glow goes first so the sharp stroke is painted over it; alpha 0.24 replaces the
        // color's alpha rather than scaling it.
        drawGradientGlowPath(
            path = snakePathData.path,
            startColor = colorBright.copy(alpha = 0.24f),
            endColor = colorTrans,
            strokeWidth = base,
            glowWidth = glow,
            segmentLength = 5f,
            blurRadius = 6f,
            style = style,
        )
        drawGradientPath(
            path = snakePathData.path,
            startColor = colorBright,
            endColor = colorTrans,
            strokeWidth = base,
            segmentLength = 5f,
            style = style,
        )
    }
}

/**
 * Linear interpolation between two points; fraction 0 gives start and 1 gives end.
 */
fun lerp(start: Offset, end: Offset, fraction: Float): Offset =
    Offset(
        x = start.x + (end.x - start.x) * fraction,
        y = start.y + (end.y - start.y) * fraction,
    )

/**
 * Returns the unit-length direction of v, or Offset.Zero for a zero vector to avoid dividing by
 * zero.
 */
fun normalize(v: Offset): Offset {
    val length = sqrt(v.x * v.x + v.y * v.y)
    return if (length == 0f) Offset.Zero else Offset(v.x / length, v.y / length)
}

/**
 * Appends the part of a line between two fractions of its length and returns the point reached.
 * When not first, lineTo joins the previous piece's end, which is the same point for contiguous
 * segments.
 */
fun addLineSubSegment(
    path: Path,
    segment: PerimeterSegment.Line,
    startFraction: Float,
    endFraction: Float,
    moveTo: Boolean,
): Offset {
    val startPoint = lerp(segment.start, segment.end, startFraction)
    val endPoint = lerp(segment.start, segment.end, endFraction)
    if (moveTo) {
        path.moveTo(startPoint.x, startPoint.y)
    } else {
        path.lineTo(startPoint.x, startPoint.y)
    }
    path.lineTo(endPoint.x, endPoint.y)
    return endPoint
}

/**
 * Appends the part of an arc between two fractions of its sweep and returns the point reached,
 * found with cos/sin of the end angle in degrees.
 */
fun addArcSubSegment(
    path: Path,
    segment: PerimeterSegment.Arc,
    startFraction: Float,
    endFraction: Float,
    moveTo: Boolean,
): Offset {
    // With startAngle 270, sweep 90 and startFraction 0.5 the sub-arc starts at 315°.
    val subStartAngle = segment.startAngle + startFraction * segment.sweepAngle
    val subSweep = (endFraction - startFraction) * segment.sweepAngle
    // arcTo takes the bounding square of the full circle, not of the sub-arc.
    val rect = Rect(
        left = segment.center.x - segment.radius,
        top = segment.center.y - segment.radius,
        right = segment.center.x + segment.radius,
        bottom = segment.center.y + segment.radius,
    )
    if (moveTo) {
        val startRad = Math.toRadians(subStartAngle.toDouble())
        path.moveTo(
            x = segment.center.x + segment.radius * cos(startRad).toFloat(),
            y = segment.center.y + segment.radius * sin(startRad).toFloat(),
        )
    }
    // With forceMoveTo false, arcTo connects the current point to the arc start with a line, which
    // keeps the snake one continuous contour.
    path.arcTo(
        rect = rect,
        startAngleDegrees = subStartAngle,
        sweepAngleDegrees = subSweep,
        forceMoveTo = false,
    )
    val endRad = Math.toRadians((subStartAngle + subSweep).toDouble())
    val endPoint = Offset(
        x = segment.center.x + segment.radius * cos(endRad).toFloat(),
        y = segment.center.y + segment.radius * sin(endRad).toFloat(),
    )
    return endPoint
}

/**
 * Builds an open path that starts startOffset along the perimeter and runs snakeLength further,
 * wrapping from the last segment to the first. segments must not be empty, because segments[0] is
 * read when the offset overshoots.
 */
fun buildSnakePath(
    startOffset: Float,
    snakeLength: Float,
    segments: List<PerimeterSegment>,
): SnakePathData {
    val path = Path()
    var remaining = snakeLength
    var currentOffset = startOffset
    var segmentIndex = 0
    // Skips whole segments; because the test is strict, an offset exactly at a segment's end stays
    // on that segment with fraction 1 and adds a zero-length piece.
    while (segmentIndex < segments.size && currentOffset > segments[segmentIndex].length) {
        currentOffset -= segments[segmentIndex].length
        segmentIndex++
    }
    // The offset overran the total length, for example through float rounding, so it restarts on
    // the first segment.
    if (segmentIndex == segments.size) {
        segmentIndex = 0
        currentOffset = currentOffset % segments[0].length
    }

    var isFirst = true
    var startPoint: Offset? = null
    var endPoint: Offset? = null
    var firstStartVector: Offset? = null

    // Example: offset 406.27 in the 586.27 perimeter lands 113.13 into the bottom edge, which
    // takes 70.87; the corner, left edge and last corner then use the remaining 109.13.
    while (remaining > 0f) {
        val segment = segments[segmentIndex]
        val available = segment.length - currentOffset
        // The final piece may stop partway through a segment; every earlier piece runs to its
        // segment's end.
        val used = min(available, remaining)
        val startFraction = currentOffset / segment.length
        val endFraction = (currentOffset + used) / segment.length

        when (segment) {
            is PerimeterSegment.Line -> {
                if (isFirst) {
                    startPoint = lerp(segment.start, segment.end, startFraction)
                    // The tangent points in the direction of travel, from start toward end.
                    firstStartVector = normalize(segment.end - segment.start)
                    endPoint = addLineSubSegment(
                        path = path,
                        segment = segment,
                        startFraction = startFraction,
                        endFraction = endFraction,
                        moveTo = true,
                    )
                    isFirst = false
                } else {
                    endPoint = addLineSubSegment(
                        path = path,
                        segment = segment,
                        startFraction = startFraction,
                        endFraction = endFraction,
                        moveTo = false,
                    )
                }
            }

            is PerimeterSegment.Arc -> {
                if (isFirst) {
                    val startAngle =
                        segment.startAngle + startFraction * segment.sweepAngle
                    val startRad = Math.toRadians(startAngle.toDouble())
                    startPoint = Offset(
                        x = segment.center.x + segment.radius * cos(startRad)
                            .toFloat(),
                        y = segment.center.y + segment.radius * sin(startRad)
                            .toFloat(),
                    )
                    // The derivative of (cos, sin) gives the direction of increasing angle, which
                    // is clockwise on screen.
                    firstStartVector =
                        normalize(Offset(-sin(startRad).toFloat(), cos(startRad).toFloat()))
                    endPoint = addArcSubSegment(
                        path = path,
                        segment = segment,
                        startFraction = startFraction,
                        endFraction = endFraction,
                        moveTo = true,
                    )
                    isFirst = false
                } else {
                    endPoint = addArcSubSegment(
                        path = path,
                        segment = segment,
                        startFraction = startFraction,
                        endFraction = endFraction,
                        moveTo = false,
                    )
                }
            }
        }

        remaining -= used
        // Every segment after the first is entered at its start.
        currentOffset = 0f
        segmentIndex = (segmentIndex + 1) % segments.size
    }

    // The fallbacks apply only when snakeLength ≤ 0 and the loop never ran.
    return SnakePathData(
        path = path,
        startPoint = startPoint ?: Offset.Zero,
        endPoint = endPoint ?: Offset.Zero,
        startTangent = firstStartVector ?: Offset(1f, 0f),
    )
}

/**
 * Draws the path as short straight pieces of segmentLength × 0.8 px, each with its own solid
 * color. Arcs are therefore approximated by chords, and a zero-length path draws nothing.
 */
fun DrawScope.drawGradientPath(
    path: Path,
    startColor: Color,
    endColor: Color,
    strokeWidth: Float,
    segmentLength: Float,
    style: AnimatedBorderStyle,
) {
    // forceClosed false measures the open snake, not a loop back to its start.
    val pathMeasure = PathMeasure().apply { setPath(path, false) }
    val total = pathMeasure.length
    val half = total / 2
    var start = 0f
    while (start < total) {
        val end = (start + segmentLength * 0.8f).coerceAtMost(total)
        val p0 = pathMeasure.getPosition(start)
        val p1 = pathMeasure.getPosition(end)
        // t runs from 1 at the path start (the tail) toward 0 at its end (the head). Dynamic
        // therefore gives endColor at the tail and nearly startColor at the head.
        val t = 1f - start / total
        val color = when (style) {
            AnimatedBorderStyle.Dynamic -> lerp(startColor, endColor, t)
            // The first half runs from endColor to an even blend at the middle, and the second
            // half runs back to endColor, so both ends fade out.
            AnimatedBorderStyle.Symmetrical -> {
                if (start < half) lerp(startColor, endColor, t)
                else lerp(endColor, startColor, t)
            }
        }
        // Advanced before drawLine so the cap check below can tell that this is the last piece.
        start = end
        // Square caps extend each piece by half the stroke width so neighbors overlap without
        // gaps; only the Dynamic head gets a round cap.
        drawLine(
            color = color,
            start = p0,
            end = p1,
            strokeWidth = strokeWidth,
            cap = if (start == total && style == AnimatedBorderStyle.Dynamic) StrokeCap.Round else StrokeCap.Square,
        )
    }
}

/**
 * Draws the same gradient stroke wider and blurred inside an offscreen layer, so the blur applies
 * to the whole stroke at once.
 */
fun DrawScope.drawGradientGlowPath(
    path: Path,
    startColor: Color,
    endColor: Color,
    strokeWidth: Float,
    glowWidth: Float,
    segmentLength: Float,
    blurRadius: Float,
    style: AnimatedBorderStyle,
) {
    // Half the glow width is added both to the stroke width and to each side of the layer, so the
    // blurred edge is not cut off at the composable's bounds.
    val extra = glowWidth / 2
    val canvas = drawContext.canvas
    val layerRect = Rect(
        left = -extra,
        top = -extra,
        right = size.width + extra,
        bottom = size.height + extra,
    )
    // The layer paint carries a Skia blur applied when the layer is composited on restore; DECAL
    // mode treats pixels outside the layer as transparent instead of repeating edge pixels.
    val blur = Paint().apply {
        this.skiaPaint.imageFilter = ImageFilter.makeBlur(
            sigmaX = blurRadius,
            sigmaY = blurRadius,
            mode = FilterTileMode.DECAL,
        )
    }
    canvas.saveLayer(layerRect, blur)

    // Must stay between saveLayer and restore; drawn outside them it would not be blurred.
    drawGradientPath(path, startColor, endColor, strokeWidth + extra, segmentLength, style)
    canvas.restore()
}
