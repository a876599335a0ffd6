/*
 * Builds the app's text styles from two font families, both loaded from bundled resources when the
 * file's top-level properties initialise. The first family is Inter with four faces, and the
 * second is JetBrains Mono with a single face. A Material Typography uses the Inter family for
 * every slot it sets, and an extension adds a body3 style outside the Material set.
 */
package org.jetbrains.crystal.theme

import androidx.compose.material.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.unit.sp

/**
 * Each face maps one weight and style pair. No face is declared for SemiBold or Medium, so the
 * styles below that ask for those weights get one of these four faces through Compose font
 * matching.
 */
private val DefaultFontFamily = FontFamily(
    Font(
        "Inter",
        CrystalTypographyFontsLoader.loadFontFromResources("fonts/Inter-Regular.otf"),
        FontWeight.Normal,
        FontStyle.Normal
    ),
    Font(
        "Inter",
        CrystalTypographyFontsLoader.loadFontFromResources("fonts/Inter-Bold.otf"),
        FontWeight.Bold,
        FontStyle.Normal
    ),
    Font(
        "Inter",
        CrystalTypographyFontsLoader.loadFontFromResources("fonts/Inter-Italic.otf"),
        FontWeight.Normal,
        FontStyle.Italic
    ),
    Font(
        "Inter",
        CrystalTypographyFontsLoader.loadFontFromResources("fonts/Inter-BoldItalic.otf"),
        FontWeight.Bold,
        FontStyle.Italic
    )
)

/**
 * Only a regular face is declared, so bold or italic requests resolve to it through font matching.
 */
val MonospaceFontFamily = FontFamily(
    Font(
        "JetBrains Mono",
        CrystalTypographyFontsLoader.loadFontFromResources("fonts/JetBrainsMono-Regular.otf"),
        FontWeight.Normal,
        FontStyle.Normal
    )
)

/**
 * Headings shrink from 24 sp to 13 sp. h4 to h6 are identical, as are subtitle1, subtitle2 and
 * body1 at 13 sp Medium. Slots not set here, such as button and caption, keep the Material
 * defaults with defaultFontFamily applied.
 */
val DefaultTypography = Typography(
    defaultFontFamily = DefaultFontFamily,
    h1 = TextStyle(
        fontSize = 24.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = DefaultFontFamily,
        lineHeight = 28.sp
    ),
    h2 = TextStyle(
        fontSize = 20.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = DefaultFontFamily,
        lineHeight = 24.sp
    ),
    h3 = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = DefaultFontFamily,
        lineHeight = 16.sp
    ),
    h4 = TextStyle(
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = DefaultFontFamily,
        lineHeight = 16.sp
    ),
    h5 = TextStyle(
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = DefaultFontFamily,
        lineHeight = 16.sp
    ),
    h6 = TextStyle(
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = DefaultFontFamily,
        lineHeight = 16.sp
    ),
    subtitle1 = TextStyle(
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = DefaultFontFamily,
        lineHeight = 16.sp
    ),
    subtitle2 = TextStyle(
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = DefaultFontFamily,
        lineHeight = 16.sp
    ),
    body1 = TextStyle(
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = DefaultFontFamily,
        lineHeight = 16.sp
    ),
    body2 = TextStyle(
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = DefaultFontFamily,
        lineHeight = 14.sp
    )
)

/**
 * Typography has no body3 slot, so this extension ignores its receiver and builds a new 11 sp
 * style on every read, with a line height equal to the font size.
 */
val Typography.body3: TextStyle
    get() = TextStyle(
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = DefaultFontFamily,
        lineHeight = 11.sp
    )
