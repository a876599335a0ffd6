/*
 * Wraps content in a hover tooltip showing a styled text bubble, or shows the content alone when
 * there is no text. TooltipArea hands its tooltip to the foundation TooltipArea. Tooltip puts
 * plain text into RichTooltip. RichTooltip draws a rounded, shadowed, bordered box using colors,
 * corner radius and padding read from LocalTooltipStyle.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.LocalTooltipStyle
import org.jetbrains.crystal.theme.WithContentColor

@Composable
fun TooltipArea(
    text: String?,
    modifier: Modifier = Modifier,
    maxWidth: Dp = defaultTooltipMaxWidth,
    tooltipPlacement: TooltipPlacement = defaultTooltipPlacement,
    textStyle: TextStyle = MaterialTheme.typography.body1,
    content: @Composable () -> Unit,
) {
    // With null text the content is composed directly, so it gets no hover tooltip and no test
    // tag.
    if (text == null) return content()

    TooltipArea(
        tooltip = {
            CompositionLocalProvider(LocalContentAlpha provides ContentAlpha.high) {
                Tooltip(text, maxWidth, textStyle)
            }
        },
        modifier = modifier.testTag(text),
        tooltipPlacement = tooltipPlacement,
        content = content,
    )
}

@Composable
fun Tooltip(
    text: String,
    maxWidth: Dp = defaultTooltipMaxWidth,
    textStyle: TextStyle = MaterialTheme.typography.body1,
) = RichTooltip(maxWidth, textStyle) { Text(text) }

@Composable
fun RichTooltip(
    maxWidth: Dp = defaultTooltipMaxWidth,
    textStyle: TextStyle = MaterialTheme.typography.body1,
    content: @Composable () -> Unit,
) {
    val style = LocalTooltipStyle.current
    WithContentColor(style.contentColor, LocalTextStyle provides textStyle) {
        val shape = RoundedCornerShape(style.cornerRadius)

        Box(
            Modifier
                .shadow(0.5.unit, shape)
                .background(style.backgroundColor.current, shape)
                .border(1.dp, style.borderColor?.current ?: style.backgroundColor.current, shape)
                .padding(style.paddingValues)
                .requiredWidthIn(max = maxWidth)
        ) { content() }
    }
}

val defaultTooltipMaxWidth = 330.dp
/**
 * Anchors the tooltip at the cursor, shifted down by 2.unit.
 */
val defaultTooltipPlacement = TooltipPlacement.CursorPoint(DpOffset(0.unit, 2.unit))
