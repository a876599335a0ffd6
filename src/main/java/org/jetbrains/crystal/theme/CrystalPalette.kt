package org.jetbrains.crystal.theme

import androidx.compose.ui.graphics.Color

/**
 * Each ThemeColor pairs a light and a dark value. Derived entries reuse earlier ones, so keep each
 * base declared before what copies it.
 */
object CrystalPalette {

    object Blues {
        val PrimaryAccent = ThemeColor(
            light = Color(0xFF4682FA),
            dark = Color(0xFF167DFF)
        )

        /**
         * Must stay below PrimaryAccent, because object properties initialize top to bottom. It
         * keeps the RGB and sets alpha to 0.9 for both themes.
         */
        val PrimaryAccentHover = ThemeColor(
            light = PrimaryAccent.light.copy(alpha = 0.9f),
            dark = PrimaryAccent.dark.copy(alpha = 0.9f)
        )

        val SecondaryAccent = ThemeColor(
            light = Color(0xFF315FBD),
            dark = Color(0xFF4CA6FF)
        )

        val SecondaryAccentHover = ThemeColor(
            light = Color(0xFF5C89E5),
            dark = Color(0xFF78BCFF)
        )
    }

    object Statuses {
        val Green = ThemeColor(
            light = Color(0xFF0EAB36),
            dark = Color(0xFF78BE5E)
        )

        /**
         * The 20 suffix means the base color at alpha 0.2 with the RGB unchanged. Red20, Purple20
         * and DarkYellow20 follow the same rule.
         */
        val Green20 = ThemeColor(
            light = Green.light.copy(alpha = 0.2f),
            dark = Green.dark.copy(alpha = 0.2f)
        )

        val Red = ThemeColor(
            light = Color(0xFFE55765),
            dark = Color(0xFFD14A6A)
        )

        val Red20 = ThemeColor(
            light = Red.light.copy(alpha = 0.2f),
            dark = Red.dark.copy(alpha = 0.2f)
        )

        val Purple = ThemeColor(
            light = Color(0xFF834DF0),
            dark = Color(0xFFB99BF8)
        )

        val Purple20 = ThemeColor(
            light = Purple.light.copy(alpha = 0.2f),
            dark = Purple.dark.copy(alpha = 0.2f)
        )

        /**
         * Only a light value is passed here, as with DarkYellow and SearchTextSelection.
         */
        val Pink = ThemeColor(
            light = Color(0xFFEA368A))

        val Yellow = ThemeColor(
            light = Color(0xFFFFAF0F),
            dark = Color(0xFFDDAA34)
        )

        val DarkYellow = ThemeColor(light = Color(0xFFDDAA34))

        val DarkYellow20 = ThemeColor(
            light = DarkYellow.light.copy(alpha = 0.2f),
            dark = DarkYellow.dark.copy(alpha = 0.2f)
        )

    }

    object Grays {
        val White100 = Color(0xFFFFFFFF)
        /**
         * The number suffix is the alpha percentage, so White93 is white at 0.93.
         */
        val White93 = White100.copy(alpha = 0.93f)
        val White83 = White100.copy(alpha = 0.83f)
        val White53 = White100.copy(alpha = 0.53f)
        val White40 = White100.copy(alpha = 0.4f)
        val White26 = White100.copy(alpha = 0.26f)
        val White12 = White100.copy(alpha = 0.12f)
        val White7 = White100.copy(alpha = 0.07f)
        val White5 = White100.copy(alpha = 0.05f)
        /**
         * Black shades share the 0xFF1D273D base. Only Black15 uses pure black.
         */
        val Black90 = Color(0xFF1D273D).copy(alpha = 0.9f)
        val Black60 = Color(0xFF1D273D).copy(alpha = 0.6f)
        val Black28 = Color(0xFF1D273D).copy(alpha = 0.28f)
        val Black20 = Color(0xFF1D273D).copy(alpha = 0.2f)
        val Black15 = Color(0xFF000000).copy(alpha = 0.15f)
        val Black12 = Color(0xFF1D273D).copy(alpha = 0.12f)
        val Black6 = Color(0xFF1D273D).copy(alpha = 0.06f)
        private val Gray6 = Color(0xFF6C707E)
        private val Gray11 = Color(0xFFCED0D6)
    }

    object General {
        val WindowBackground = ThemeColor(
            light = Color(0xFFF0F0F0),
            dark = Color(0xFF262930)
        )
        /**
         * Both variants are translucent, so the layer beneath shows through: black at 0.32 in
         * dark, white at 0.9 in light.
         */
        val IslandBackground = ThemeColor(
            light = Color(0xFFFFFFFF).copy(alpha = 0.9f),
            dark = Color(0xFF000000).copy(alpha = 0.32f)
        )
        val PopupBackground = ThemeColor(
            light = Grays.White100,
            dark = Color(0xFF121314).copy(alpha = 0.95f)
        )
        val NotificationBackground = ThemeColor(
            light = Grays.White100,
            dark = Color(0xFF121314).copy(alpha = 0.6f)
        )
        val PrimaryBackground = ThemeColor(
            light = Grays.Black12,
            dark = Grays.White12
        )

        /**
         * Light text uses the dark Black shades and dark text uses the White shades, so contrast
         * holds in both themes.
         */
        val PrimaryText = ThemeColor(
            light = Grays.Black90,
            dark = Grays.White93
        )

        val SecondaryText = ThemeColor(
            light = Grays.Black60,
            dark = Grays.White53
        )

        val TertiaryText = ThemeColor(
            light = Grays.Black28,
            dark = Grays.White26
        )

        val SearchTextSelection = ThemeColor(
            light = Color(0xFFFFB800).copy(alpha = 0.4f),
        )

        val Border = ThemeColor(
            light = Grays.Black20,
            dark = Grays.White26
        )

        val PopupBorder = ThemeColor(
            light = Grays.White100,
            dark = Grays.White7
        )

        val Separator = ThemeColor(
            light = Grays.Black12,
            dark = Grays.White12
        )

        val PopupSeparator = ThemeColor(
            light = Grays.Black12,
            dark =  Grays.White12
        )

        val Hover = ThemeColor(
            light = Grays.Black6,
            dark = Grays.White5
        )

        val DropdownHover = ThemeColor(
            light = Grays.Black6,
            dark = Grays.White7
        )
    }
}
