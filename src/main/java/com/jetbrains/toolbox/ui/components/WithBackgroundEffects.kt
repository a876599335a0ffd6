/*
 * Draws a backdrop of six blurred, coloured ovals behind arbitrary content and converts
 * plugin-side light/dark colour pairs into theme colours. When the background-effects local is on,
 * each of six colours from LocalBackgroundColors is animated with the default tween. Each oval's
 * size and offset are scaled by how the current window compares with the tray widget dimensions.
 * The content is then composed on top, inside a provider that sets the island colour, whether or
 * not the effects are on.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.ui.TRAY_WIDGET_HEIGHT
import com.jetbrains.toolbox.ui.TRAY_WIDGET_WIDTH
import com.jetbrains.toolbox.ui.asComposeColor
import com.jetbrains.toolbox.ui.LocalBackgroundColors
import com.jetbrains.toolbox.ui.LocalUseBackgroundEffects

import org.jetbrains.crystal.LocalIslandColor
import org.jetbrains.crystal.LocalWindowDescriptor
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

/**
 * Each of the six gateway colour slots becomes a ThemeColor whose light and dark variants pass
 * through asComposeColor, so the two classes must keep the same slot names.
 */
fun com.jetbrains.toolbox.gateway.BackgroundColors.fromPluginColors(): com.jetbrains.toolbox.ui.components.BackgroundColors = com.jetbrains.toolbox.ui.components.BackgroundColors(
  left = ThemeColor(left.light.asComposeColor(), left.dark.asComposeColor()),
  topLarge = ThemeColor(topLarge.light.asComposeColor(), topLarge.dark.asComposeColor()),
  topSmall = ThemeColor(topSmall.light.asComposeColor(), topSmall.dark.asComposeColor()),
  bottom = ThemeColor(bottom.light.asComposeColor(), bottom.dark.asComposeColor()),
  rightLarge = ThemeColor(rightLarge.light.asComposeColor(), rightLarge.dark.asComposeColor()),
  rightSmall = ThemeColor(rightSmall.light.asComposeColor(), rightSmall.dark.asComposeColor())
)

@Composable
internal fun WithBackgroundEffects(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    BoxWithConstraints(modifier = modifier) {
        // When this is false, no ovals are composed and only the content below is drawn.
        if (LocalUseBackgroundEffects.current) {
            // Read through property delegation, so the six slots come from the local's getValue at
            // composition time.
            val ellipsesColors: com.jetbrains.toolbox.ui.components.BackgroundColors by LocalBackgroundColors.current
            // Animating each slot separately means a change of target colour fades over
            // defaultTween instead of jumping; the same pattern repeats for all six slots.
            val leftColor by animateColorAsState(
                ellipsesColors.left.current,
                animationSpec = defaultTween()
            )
            val topLargeColor by animateColorAsState(
                ellipsesColors.topLarge.current,
                animationSpec = defaultTween()
            )
            val topSmallColor by animateColorAsState(
                ellipsesColors.topSmall.current,
                animationSpec = defaultTween()
            )
            val bottomColor by animateColorAsState(
                ellipsesColors.bottom.current,
                animationSpec = defaultTween()
            )
            val rightLargeColor by animateColorAsState(
                ellipsesColors.rightLarge.current,
                animationSpec = defaultTween()
            )
            val rightSmallColor by animateColorAsState(
                ellipsesColors.rightSmall.current,
                animationSpec = defaultTween()
            )

            // Ellipse sizes and offsets are scaled relative to the tray widget dimensions
            val windowSize = LocalWindowDescriptor.current.size
            // At the tray widget's own size both ratios are 1 and the dp literals below apply
            // unchanged; a window 1.5 times as wide turns the left oval's 274 dp width into 411 dp
            // and its -60 dp offset into -90 dp. Width and height scale independently, so ovals
            // stretch when the aspect ratio differs.
            val widthRatio = windowSize.width / TRAY_WIDGET_WIDTH
            val heightRatio = windowSize.height / TRAY_WIDGET_HEIGHT

            // The blur radius is shared by all ovals and is not scaled by the ratios.
            val ellipsesBlur = 50.dp

            // Negative x pushes this oval partly past the left edge, so only part of it shows
            // inside the box.
            EllipseWithBlur(
                color = leftColor,
                size = DpSize(274.dp * widthRatio, 343.dp * heightRatio),
                blurRadius = ellipsesBlur,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .offset(
                        x = (-60).dp * widthRatio,
                        y = (103.dp * heightRatio)
                    )
            )
            // Anchored to the top end, the negative y lifts this oval above the top edge.
            EllipseWithBlur(
                color = topLargeColor,
                size = DpSize(340.dp * widthRatio, 274.dp * heightRatio),
                blurRadius = ellipsesBlur,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(
                        x = (-7).dp * widthRatio,
                        y = (-90).dp * heightRatio
                    )
            )
            EllipseWithBlur(
                color = topSmallColor,
                size = DpSize(141.dp * widthRatio, 100.dp * heightRatio),
                blurRadius = ellipsesBlur,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(
                        x = (-77).dp * widthRatio,
                        y = (-41).dp * heightRatio
                    )
            )
            // Positive y at BottomStart moves the oval further down, past the bottom edge.
            EllipseWithBlur(
                color = bottomColor,
                size = DpSize(360.dp * widthRatio, 360.dp * heightRatio),
                blurRadius = ellipsesBlur,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .offset(
                        x = (-68).dp * widthRatio,
                        y = (66.dp * heightRatio)
                    )
            )
            // The largest oval sits past the bottom-right corner because both offsets are positive
            // from BottomEnd.
            EllipseWithBlur(
                color = rightLargeColor,
                size = DpSize(428.dp * widthRatio, 507.dp * heightRatio),
                blurRadius = ellipsesBlur,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .offset(
                        x = (123.dp * widthRatio),
                        y = (40.dp * heightRatio)
                    )
            )
            EllipseWithBlur(
                color = rightSmallColor,
                size = DpSize(160.dp * widthRatio, 246.dp * heightRatio),
                blurRadius = ellipsesBlur,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .offset(
                        x = (56).dp * widthRatio,
                        y = (-58).dp * heightRatio
                    )
            )
        }
        // Composed after the ovals, so the content is drawn over them.
        CompositionLocalProvider(
            LocalIslandColor provides CrystalPalette.General.islandBackground
        ) {
            content()
        }
    }
}

@Composable
fun EllipseWithBlur(
    color: Color,
    size: DpSize,
    blurRadius: Dp,
    modifier: Modifier = Modifier
) {
    // Unbounded edge treatment lets the blur spread beyond the canvas instead of being clipped at
    // its edges, which keeps the ovals soft where they meet the box.
    Canvas(modifier.size(size).blur(blurRadius, edgeTreatment = BlurredEdgeTreatment.Unbounded)) {
        // toSize converts the dp size to pixels with the draw scope's density, so the oval fills
        // the whole canvas.
        drawOval(color = color, size = size.toSize())
    }
}
