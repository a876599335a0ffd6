/*
 * Draws small coloured labels. Badge paints the background and provides the content colour and
 * body3 style to whatever it holds, BadgeText is the usual label for it, and InfoBadge puts such a
 * badge inside a tooltip area.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import org.jetbrains.crystal.RichTooltip
import org.jetbrains.crystal.defaultTooltipPlacement
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.WithContentColor
import org.jetbrains.crystal.theme.body3

/**
 * A small label on a coloured, rounded background.
 */
@Composable
fun Badge(
    contentColor: Color,
    backgroundColor: Color,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The caller's modifier comes first, so its size and position apply outside. The background is
    // applied before the padding, so the colour also fills the padded margin around the content.
    Box(modifier.background(backgroundColor, BadgeShapes.Default).padding(horizontal = 0.5.unit, vertical = 0.25.unit)) {
        // Content colour and body3 style are provided, so a plain Text inside picks up both
        // without arguments.
        WithContentColor(contentColor, LocalTextStyle provides MaterialTheme.typography.body3) { content() }
    }
}

/**
 * A badge's label.
 */
@Composable
fun BadgeText(text: String) = Text(text, style = MaterialTheme.typography.body3)

/**
 * A badge reading [text] that shows [tooltip] while hovered.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun InfoBadge(
    contentColor: Color,
    backgroundColor: Color,
    text: String,
    modifier: Modifier = Modifier,
    tooltip: @Composable () -> Unit,
) {
    // The tooltip content is wrapped in RichTooltip and placed by the library's default placement.
    TooltipArea(tooltip = { RichTooltip { tooltip() } }, tooltipPlacement = defaultTooltipPlacement) {
        // The caller's modifier goes to the badge inside the tooltip area, not to the area itself.
        Badge(contentColor, backgroundColor, modifier) { BadgeText(text) }
    }
}
