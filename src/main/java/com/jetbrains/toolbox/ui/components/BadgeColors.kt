/*
 * Groups the theme colors for badges into background fills and the content colors drawn over them,
 * most entries pairing an explicit light and dark variant.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.ui.graphics.Color
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

object BadgeColors {
    object Background {
        val pink = CrystalPalette.Statuses.pink
        val green = ThemeColor(
            light = Color(0xFFC5E5CC),
            dark = Color(0xFF436946)
        )
        val gray = ThemeColor(
            light = CrystalPalette.Grays.black20,
            dark = CrystalPalette.Grays.white26
        )
    }

    object Content {
        /**
         * White is built from one palette color, with no separate dark value given.
         */
        val white = ThemeColor(CrystalPalette.Grays.white100)
        val green = ThemeColor(
            light = Color(0xFF1E6B33),
            dark = Color(0xFFD4FAD7)
        )
        /**
         * Gray content is near-black in the light theme and near-white in the dark theme.
         */
        val gray = ThemeColor(
            light = CrystalPalette.Grays.black90,
            dark = CrystalPalette.Grays.white93
        )
    }
}
