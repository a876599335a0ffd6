/*
 * Defines the shared colors for a light and a dark theme, grouped into nested objects for accents,
 * statuses, grays and general UI roles. Most entries are ThemeColor values built from a light and
 * a dark Color. Grays holds plain Color values, and General reuses them as the two halves of its
 * ThemeColors. Derived entries read earlier properties, so inside each object a base color must be
 * declared before anything that copies it. Reading a Grays member from General initializes Grays
 * on first use.
 */
package org.jetbrains.crystal.theme

import androidx.compose.ui.graphics.Color

object CrystalPalette {

    object Blues {
        val primaryAccent = ThemeColor(
            light = Color(0xFF4682FA),
            dark = Color(0xFF167DFF)
        )

        /**
         * Must stay below primaryAccent, because object properties initialize top to bottom. It
         * keeps the RGB and sets alpha to 0.9 for both themes.
         */
        val primaryAccentHover = ThemeColor(
            light = primaryAccent.light.copy(alpha = 0.9f),
            dark = primaryAccent.dark.copy(alpha = 0.9f)
        )

        val secondaryAccent = ThemeColor(
            light = Color(0xFF315FBD),
            dark = Color(0xFF4CA6FF)
        )

        /**
         * Unlike primaryAccentHover, this hover shade is a separate opaque color rather than an
         * alpha copy of secondaryAccent.
         */
        val secondaryAccentHover = ThemeColor(
            light = Color(0xFF5C89E5),
            dark = Color(0xFF78BCFF)
        )
    }

    object Statuses {
        val green = ThemeColor(
            light = Color(0xFF0EAB36),
            dark = Color(0xFF78BE5E)
        )

        /**
         * The 20 suffix means the base color at alpha 0.2 with the RGB unchanged. red20, purple20
         * and darkYellow20 follow the same rule.
         */
        val green20 = ThemeColor(
            light = green.light.copy(alpha = 0.2f),
            dark = green.dark.copy(alpha = 0.2f)
        )

        val red = ThemeColor(
            light = Color(0xFFE55765),
            dark = Color(0xFFD14A6A)
        )

        val red20 = ThemeColor(
            light = red.light.copy(alpha = 0.2f),
            dark = red.dark.copy(alpha = 0.2f)
        )

        val purple = ThemeColor(
            light = Color(0xFF834DF0),
            dark = Color(0xFFB99BF8)
        )

        val purple20 = ThemeColor(
            light = purple.light.copy(alpha = 0.2f),
            dark = purple.dark.copy(alpha = 0.2f)
        )

        /**
         * Only a light value is passed here, as with darkYellow and searchTextSelection.
         */
        val pink = ThemeColor(
            light = Color(0xFFEA368A))

        val yellow = ThemeColor(
            light = Color(0xFFFFAF0F),
            dark = Color(0xFFDDAA34)
        )

        val darkYellow = ThemeColor(light = Color(0xFFDDAA34))

        /**
         * darkYellow.dark was not passed on the line above, so the dark half here is whatever
         * ThemeColor supplies for an omitted dark value, at alpha 0.2.
         */
        val darkYellow20 = ThemeColor(
            light = darkYellow.light.copy(alpha = 0.2f),
            dark = darkYellow.dark.copy(alpha = 0.2f)
        )

    }

    object Grays {
        val white100 = Color(0xFFFFFFFF)
        /**
         * The number suffix is the alpha percentage, so white93 is white at 0.93.
         */
        val white93 = white100.copy(alpha = 0.93f)
        val white83 = white100.copy(alpha = 0.83f)
        val white53 = white100.copy(alpha = 0.53f)
        val white40 = white100.copy(alpha = 0.4f)
        val white26 = white100.copy(alpha = 0.26f)
        val white12 = white100.copy(alpha = 0.12f)
        val white7 = white100.copy(alpha = 0.07f)
        val white5 = white100.copy(alpha = 0.05f)
        /**
         * Black shades share the 0xFF1D273D base. Only black15 uses pure black.
         */
        val black90 = Color(0xFF1D273D).copy(alpha = 0.9f)
        /**
         * The same alpha-percentage rule holds, so black60 is the base at 0.6 and black6 is the
         * base at 0.06.
         */
        val black60 = Color(0xFF1D273D).copy(alpha = 0.6f)
        val black28 = Color(0xFF1D273D).copy(alpha = 0.28f)
        val black20 = Color(0xFF1D273D).copy(alpha = 0.2f)
        val black15 = Color(0xFF000000).copy(alpha = 0.15f)
        val black12 = Color(0xFF1D273D).copy(alpha = 0.12f)
        val black6 = Color(0xFF1D273D).copy(alpha = 0.06f)
        /**
         * gray6 and gray11 are fully opaque, so their number suffix does not follow the alpha rule
         * above.
         */
        val gray6 = Color(0xFF6C707E)
        val gray11 = Color(0xFFCED0D6)
    }

    object General {
        val windowBackground = ThemeColor(
            light = Color(0xFFF0F0F0),
            dark = Color(0xFF262930)
        )
        /**
         * Unlike the opaque windowBackground, this is translucent in both themes: white at 0.9 in
         * light and black at 0.32 in dark. Whatever lies beneath shows through.
         */
        val islandBackground = ThemeColor(
            light = Color(0xFFFFFFFF).copy(alpha = 0.9f),
            dark = Color(0xFF000000).copy(alpha = 0.32f)
        )
        val popupBackground = ThemeColor(
            light = Grays.white100,
            dark = Color(0xFF121314).copy(alpha = 0.95f)
        )
        val notificationBackground = ThemeColor(
            light = Grays.white100,
            dark = Color(0xFF121314).copy(alpha = 0.6f)
        )
        /**
         * Uses the same pair as separator, black12 and white12, but the two are separate
         * properties, so changing one leaves the other unchanged.
         */
        val primaryBackground = ThemeColor(
            light = Grays.black12,
            dark = Grays.white12
        )

        /**
         * The three text levels step down in opacity: primary 0.9 and 0.93, secondary 0.6 and
         * 0.53, tertiary 0.28 and 0.26.
         */
        val primaryText = ThemeColor(
            light = Grays.black90,
            dark = Grays.white93
        )

        val secondaryText = ThemeColor(
            light = Grays.black60,
            dark = Grays.white53
        )

        val tertiaryText = ThemeColor(
            light = Grays.black28,
            dark = Grays.white26
        )

        /**
         * As with pink, only a light value is given here.
         */
        val searchTextSelection = ThemeColor(
            light = Color(0xFFFFB800).copy(alpha = 0.4f),
        )

        val border = ThemeColor(
            light = Grays.black20,
            dark = Grays.white26
        )

        /**
         * In light theme this is opaque white, the same as popupBackground, so the border only
         * shows against the dark popup fill.
         */
        val popupBorder = ThemeColor(
            light = Grays.white100,
            dark = Grays.white7
        )

        val separator = ThemeColor(
            light = Grays.black12,
            dark = Grays.white12
        )

        /**
         * Currently identical to separator. It is kept as its own property, so popup separators
         * can diverge without affecting other separators.
         */
        val popupSeparator = ThemeColor(
            light = Grays.black12,
            dark =  Grays.white12
        )

        val hover = ThemeColor(
            light = Grays.black6,
            dark = Grays.white5
        )

        /**
         * Differs from hover only in the dark theme, where it uses white7 instead of white5.
         */
        val dropdownHover = ThemeColor(
            light = Grays.black6,
            dark = Grays.white7
        )
    }
}
