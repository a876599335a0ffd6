package org.jetbrains.crystal

import androidx.compose.material.MaterialTheme
import androidx.compose.material.SwitchColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import org.jetbrains.crystal.theme.CrystalPalette

object SwitchDefaults {

    /**
     * Several later defaults read checkedThumbColor, so it must stay declared before them; colors
     * follow the theme's light/dark flag.
     */
    @Composable
    fun colors(
        checkedThumbColor:
        Color = if (MaterialTheme.colors.isLight) {
            CrystalPalette.Grays.White100
        } else {
            CrystalPalette.General.WindowBackground.dark
        },
        checkedTrackColor: Color = CrystalPalette.Blues.PrimaryAccent.current,
        uncheckedThumbColor: Color = checkedThumbColor,
        uncheckedTrackColor: Color =
            if (MaterialTheme.colors.isLight) CrystalPalette.Grays.Black20 else CrystalPalette.Grays.White83,
        disabledCheckedThumbColor: Color = checkedThumbColor,
        disabledCheckedTrackColor: Color =
            if (MaterialTheme.colors.isLight) {
                // Disabled tracks keep the enabled colour at half its alpha, e.g. alpha 1.0
                // becomes 0.5.
                CrystalPalette.Blues.PrimaryAccent.light.copy(
                    alpha = CrystalPalette.Blues.PrimaryAccent.light.alpha * 0.5f
                )
            } else {
                CrystalPalette.Blues.PrimaryAccent.dark.copy(
                    alpha = CrystalPalette.Blues.PrimaryAccent.dark.alpha * 0.5f
                )
            },
        disabledUncheckedThumbColor: Color = checkedThumbColor,
        disabledUncheckedTrackColor: Color =
            if (MaterialTheme.colors.isLight) {
                CrystalPalette.Grays.Black20.copy(alpha = CrystalPalette.Grays.Black20.alpha * 0.5f)
            } else {
                CrystalPalette.Grays.White53.copy(alpha = CrystalPalette.Grays.White53.alpha * 0.5f)
            }
    ): SwitchColors = DefaultSwitchColors(
        checkedThumbColor,
        checkedTrackColor,
        uncheckedThumbColor,
        uncheckedTrackColor,
        disabledCheckedThumbColor,
        disabledCheckedTrackColor,
        disabledUncheckedThumbColor,
        disabledUncheckedTrackColor
    )

}
