package org.jetbrains.crystal

import androidx.compose.material.CheckboxColors
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import org.jetbrains.crystal.theme.CrystalPalette

object CheckboxDefaults {
  /**
   * Disabled colors default to the enabled ones at half alpha; an opaque color with alpha 1.0
   * becomes 0.5.
   */
  @Composable
  fun colors(
    checkedColor: Color = CrystalPalette.Blues.primaryAccent.current,
    uncheckedColor: Color =
      if (MaterialTheme.colors.isLight) CrystalPalette.Grays.black20
      else CrystalPalette.Grays.white26,
    checkmarkColor: Color = CrystalPalette.Grays.white100,
    disabledCheckedColor: Color = checkedColor.copy(alpha = checkedColor.alpha * 0.5f),
    disabledUncheckedColor: Color = uncheckedColor.copy(alpha = uncheckedColor.alpha * 0.5f),
  ): CheckboxColors =
    remember(
      checkedColor,
      uncheckedColor,
      checkmarkColor,
      disabledCheckedColor,
      disabledUncheckedColor,
    ) {
      // Rebuilt only when one of the five colors changes. The disabled borders and the disabled
      // indeterminate box stay transparent.
      DefaultCheckboxColors(
        checkedColor = checkedColor,
        uncheckedColor = checkedColor,
        checkmarkColor = checkmarkColor,
        borderColor = uncheckedColor,
        disabledBorderColor = Color.Transparent,
        disabledIndeterminateBorderColor = Color.Transparent,
        disabledCheckedColor = disabledCheckedColor,
        disabledIndeterminateColor = disabledCheckedColor,
        disabledUncheckedColor = disabledUncheckedColor,
        disabledIndeterminateBoxColor = Color.Transparent,
      )
    }
}
