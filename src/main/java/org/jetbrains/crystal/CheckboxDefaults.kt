/*
 * Builds Material checkbox colors from palette defaults and maps the enabled flag and toggle state
 * to animated colors. `colors` remembers one `DefaultCheckboxColors` for each distinct set of
 * inputs. Each of the three overrides picks a target color for the state and animates toward it,
 * so a change of state fades instead of switching at once.
 */
package org.jetbrains.crystal

import androidx.compose.animation.animateColorAsState
import androidx.compose.material.CheckboxColors
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.state.ToggleableState
import org.jetbrains.crystal.theme.CrystalPalette

object CheckboxDefaults {
  /**
   * By default each disabled color halves the alpha of its enabled counterpart. For example, a
   * checked color with alpha 1.0 gives a disabled checked color with alpha 0.5. The default
   * unchecked color depends on whether the Material theme is light.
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

/**
 * The box fades in from the unchecked color at zero alpha; a disabled unchecked box is filled with
 * the disabled unchecked color and has no border.
 */
private class DefaultCheckboxColors(
  private val checkedColor: Color,
  private val uncheckedColor: Color,
  private val checkmarkColor: Color,
  private val borderColor: Color,
  private val disabledBorderColor: Color,
  private val disabledIndeterminateBorderColor: Color,
  private val disabledCheckedColor: Color,
  private val disabledIndeterminateColor: Color,
  private val disabledUncheckedColor: Color,
  private val disabledIndeterminateBoxColor: Color,
) : CheckboxColors {
  /**
   * The Off state keeps the same hue at zero alpha, so the checkmark fades out instead of changing
   * color.
   */
  @Composable
  override fun checkmarkColor(state: ToggleableState): State<Color> = animateColorAsState(
    if (state == ToggleableState.Off) checkmarkColor.copy(alpha = 0f) else checkmarkColor
  )

  /**
   * The branches are tested in order. Enabled Off is matched first, so enabled On and enabled
   * Indeterminate both get the checked color. Disabled states then fall through to their own
   * colors.
   */
  @Composable
  override fun boxColor(enabled: Boolean, state: ToggleableState): State<Color> = animateColorAsState(
    when {
      enabled && state == ToggleableState.Off -> uncheckedColor.copy(alpha = 0f)
      enabled -> checkedColor
      state == ToggleableState.On -> disabledCheckedColor
      state == ToggleableState.Indeterminate -> disabledIndeterminateColor
      else -> disabledUncheckedColor
    }
  )

  @Composable
  override fun borderColor(enabled: Boolean, state: ToggleableState): State<Color> = animateColorAsState(
    when {
      // An enabled unchecked box shows only this border, because its fill is transparent.
      enabled && state == ToggleableState.Off -> borderColor
      enabled -> checkedColor
      state == ToggleableState.On -> disabledBorderColor
      state == ToggleableState.Indeterminate -> disabledIndeterminateBorderColor
      else -> disabledIndeterminateBoxColor
    }
  )
}
