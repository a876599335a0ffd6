package org.jetbrains.crystal.theme

import androidx.compose.material.Colors
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidedValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

/**
 * The material colors of the light theme, built from the light side of [CrystalPalette].
 */
val CrystalLightTheme: Colors = lightColors(
    primary = CrystalPalette.Blues.primaryAccent.light,
    primaryVariant = CrystalPalette.Blues.secondaryAccent.light,
    secondary = CrystalPalette.Blues.secondaryAccent.light,
    background = CrystalPalette.General.windowBackground.light,
    surface = CrystalPalette.General.popupBackground.light,
    error = CrystalPalette.Statuses.red.light,
    onPrimary = CrystalPalette.Grays.white100,
    onSecondary = CrystalPalette.Grays.white100,
    onBackground = CrystalPalette.General.primaryText.light,
    onSurface = CrystalPalette.General.primaryText.light,
    onError = CrystalPalette.Grays.white100,
)

/**
 * The material colors of the dark theme, built from the dark side of [CrystalPalette].
 */
val CrystalDarkTheme: Colors = darkColors(
    primary = CrystalPalette.Blues.primaryAccent.dark,
    primaryVariant = CrystalPalette.Blues.secondaryAccent.dark,
    secondary = CrystalPalette.Blues.secondaryAccent.dark,
    background = CrystalPalette.General.windowBackground.dark,
    surface = Color(0xFF121314),
    error = CrystalPalette.Statuses.red.dark,
    onPrimary = CrystalPalette.Grays.white100,
    onSecondary = CrystalPalette.Grays.white100,
    onBackground = CrystalPalette.General.primaryText.dark,
    onSurface = CrystalPalette.General.primaryText.dark,
    onError = CrystalPalette.Grays.white100,
)

/**
 * The library's theme: the light or dark colors, the default typography, and the primary text
 * color as the content color.
 */
@Composable
fun CrystalTheme(isDark: Boolean, content: @Composable () -> Unit) {
    MaterialTheme(
        colors = if (isDark) CrystalDarkTheme else CrystalLightTheme,
        typography = DefaultTypography,
    ) {
        WithContentColor(CrystalPalette.General.primaryText, content = content)
    }
}

fun getMonospaceFontFamily(): FontFamily = MonospaceFontFamily

/**
 * Provides [color] as the content color. The content alpha is the color's own alpha, so a
 * translucent palette color keeps its shade in text and icons.
 */
@Composable
fun WithContentColor(color: Color, vararg values: ProvidedValue<*>, content: @Composable () -> Unit) {
    CompositionLocalProvider(
        LocalContentColor provides color,
        LocalContentAlpha provides color.alpha,
        *values,
        content = content
    )
}

/**
 * Provides the current side of [color] as the content color.
 */
@Composable
fun WithContentColor(color: ThemeColor, vararg values: ProvidedValue<*>, content: @Composable () -> Unit) {
    WithContentColor(color.current, *values, content = content)
}
