package com.jetbrains.toolbox.ui

import androidx.compose.ui.graphics.Color as ComposeColor

import com.jetbrains.toolbox.api.core.ui.color.Color

import org.jetbrains.crystal.theme.ThemeColor

/**
 * Copies the four channel values as they are, with no clamping or color-space conversion.
 */
private fun ComposeColor.toGatewayColor(): Color {
    return Color(
        red = red,
        green = green,
        blue = blue,
        alpha = alpha,
    )
}

/**
 * Converts both the light and dark variants. toThemeColor below does the reverse mapping.
 */
internal fun ThemeColor.toGatewayThemeColor(): com.jetbrains.toolbox.api.core.ui.color.ThemeColor {
    return com.jetbrains.toolbox.api.core.ui.color.ThemeColor(
        lightThemeColor = light.toGatewayColor(),
        darkThemeColor = dark.toGatewayColor(),
    )
}

/**
 * The public counterpart of toGatewayColor, used to bring API colors back into Compose.
 */
fun Color.toColor(): ComposeColor {
    return ComposeColor(
        red = red,
        green = green,
        blue = blue,
        alpha = alpha,
    )
}

fun com.jetbrains.toolbox.api.core.ui.color.ThemeColor.toThemeColor(): ThemeColor {
    return ThemeColor(
        light = lightThemeColor.toColor(),
        dark = darkThemeColor.toColor(),
    )
}
