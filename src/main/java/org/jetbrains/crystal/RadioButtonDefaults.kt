/*
 * Builds radio button colors from the palette. colors() creates a DefaultRadioButtonColors, which
 * picks a color by selection state, fades it when disabled and animates changes.
 */
package org.jetbrains.crystal

import androidx.compose.animation.animateColorAsState
import androidx.compose.material.MaterialTheme
import androidx.compose.material.RadioButtonColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import org.jetbrains.crystal.theme.CrystalPalette

object RadioButtonDefaults {

  /**
   * All four arguments are keys to remember, so the same instance is reused until a color or alpha
   * changes. The unselected default follows whether the Material theme is light.
   */
  @Composable
  fun colors(
    selectedColor: Color = CrystalPalette.Blues.primaryAccent.current,
    unselectedColor: Color = if (MaterialTheme.colors.isLight) CrystalPalette.Grays.black28 else CrystalPalette.Grays.white26,
    selectedDisabledAlpha: Float = 0.5f,
    unselectedDisabledAlpha: Float = selectedDisabledAlpha,
  ): RadioButtonColors = remember(selectedColor, unselectedColor, selectedDisabledAlpha, unselectedDisabledAlpha) {
    DefaultRadioButtonColors(selectedColor, unselectedColor, selectedDisabledAlpha, unselectedDisabledAlpha)
  }
}

/**
 * A disabled radio keeps its color at the given alpha share of the enabled one.
 */
private class DefaultRadioButtonColors(
  private val selectedColor: Color,
  private val unselectedColor: Color,
  private val selectedDisabledAlpha: Float,
  private val unselectedDisabledAlpha: Float,
) : RadioButtonColors {
  @Composable
  override fun radioColor(enabled: Boolean, selected: Boolean): State<Color> {
    val color = if (selected) selectedColor else unselectedColor
    // Enabled means full alpha whatever the selection, so the disabled alphas only apply when
    // enabled is false.
    val alpha = when {
      enabled -> 1f
      selected -> selectedDisabledAlpha
      else -> unselectedDisabledAlpha
    }
    // Alpha is multiplied, not replaced: a selected disabled color with alpha 0.8 and the default
    // 0.5 ends at 0.4, and the change is animated.
    return animateColorAsState(color.copy(alpha = color.alpha * alpha))
  }
}
