/*
 * Builds the default Material switch colors from the Crystal palette, choosing light or dark
 * values from MaterialTheme. They are returned as a SwitchColors whose thumbColor and trackColor
 * pick one of eight stored colors from the enabled and checked flags.
 */
package org.jetbrains.crystal

import androidx.compose.material.MaterialTheme
import androidx.compose.material.SwitchColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.Color

import org.jetbrains.crystal.theme.CrystalPalette

object SwitchDefaults {

    /**
     * Defaults are evaluated in order, so the other three thumb colors follow checkedThumbColor
     * unless they are passed. Overriding only that one recolors the thumb in every state.
     */
    @Composable
    fun colors(
        checkedThumbColor:
        Color = if (MaterialTheme.colors.isLight) {
            CrystalPalette.Grays.white100
        } else {
            CrystalPalette.General.windowBackground.dark
        },
        checkedTrackColor: Color = CrystalPalette.Blues.primaryAccent.current,
        uncheckedThumbColor: Color = checkedThumbColor,
        uncheckedTrackColor: Color =
            if (MaterialTheme.colors.isLight) CrystalPalette.Grays.black20 else CrystalPalette.Grays.white83,
        disabledCheckedThumbColor: Color = checkedThumbColor,
        disabledCheckedTrackColor: Color =
            if (MaterialTheme.colors.isLight) {
                // Disabled tracks halve the palette color's own alpha instead of setting a fixed
                // one; for example, an opaque color with alpha 1.0 becomes 0.5.
                CrystalPalette.Blues.primaryAccent.light.copy(
                    alpha = CrystalPalette.Blues.primaryAccent.light.alpha * 0.5f
                )
            } else {
                CrystalPalette.Blues.primaryAccent.dark.copy(
                    alpha = CrystalPalette.Blues.primaryAccent.dark.alpha * 0.5f
                )
            },
        disabledUncheckedThumbColor: Color = checkedThumbColor,
        disabledUncheckedTrackColor: Color =
            if (MaterialTheme.colors.isLight) {
                CrystalPalette.Grays.black20.copy(alpha = CrystalPalette.Grays.black20.alpha * 0.5f)
            } else {
                CrystalPalette.Grays.white53.copy(alpha = CrystalPalette.Grays.white53.alpha * 0.5f)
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

private class DefaultSwitchColors(
    private val checkedThumbColor: Color,
    private val checkedTrackColor: Color,
    private val uncheckedThumbColor: Color,
    private val uncheckedTrackColor: Color,
    private val disabledCheckedThumbColor: Color,
    private val disabledCheckedTrackColor: Color,
    private val disabledUncheckedThumbColor: Color,
    private val disabledUncheckedTrackColor: Color,
) : SwitchColors {
    /**
     * rememberUpdatedState keeps one State across recompositions and updates its value when the
     * flags change.
     */
    @Composable
    override fun thumbColor(enabled: Boolean, checked: Boolean): State<Color> = rememberUpdatedState(
        when {
            // Branch order matters because each branch only sees the cases earlier ones missed:
            // enabled alone means unchecked, and checked alone means disabled. For example,
            // enabled=false and checked=true picks disabledCheckedThumbColor.
            enabled && checked -> checkedThumbColor
            enabled -> uncheckedThumbColor
            checked -> disabledCheckedThumbColor
            else -> disabledUncheckedThumbColor
        }
    )

    /**
     * Chooses the track color with the same branch order as thumbColor.
     */
    @Composable
    override fun trackColor(enabled: Boolean, checked: Boolean): State<Color> = rememberUpdatedState(
        when {
            enabled && checked -> checkedTrackColor
            enabled -> uncheckedTrackColor
            checked -> disabledCheckedTrackColor
            else -> disabledUncheckedTrackColor
        }
    )
}
