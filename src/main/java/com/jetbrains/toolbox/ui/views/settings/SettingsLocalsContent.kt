/*
 * Installs composition locals for the settings form and then renders SettingsLocalsInner beneath
 * them. Callers construct the object with the models and highlight states, then invoke it inside a
 * composition. Because of that, the inner content sees these locals.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import org.jetbrains.crystal.animations.HighlightTarget
import org.jetbrains.crystal.animations.LocalHighlightedElement
import org.jetbrains.crystal.LocalOnInputEventDelay
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

/**
 * The two MutableState parameters are separate inputs, and both are used below.
 */
internal class SettingsLocalsContent(
  private val highlightedFormFieldState: MutableState<HighlightTarget?>,
  private val model: SettingsViewModel,
  private val selfUpdateModel: SelfUpdateViewModel,
  private val highlightedField: MutableState<HighlightTarget?>,
) {

  /**
   * Provides the highlighted field to the fields below. The 400L input delay applies to every
   * composable inside.
   */
  @Composable
  operator fun invoke() = CompositionLocalProvider(
    LocalHighlightedElement provides highlightedFormFieldState,
    LocalOnInputEventDelay provides 400L
  ) {
    // The state provided as LocalHighlightedElement is highlightedFormFieldState, while the inner
    // content receives highlightedField under that parameter name; they match only if the caller
    // passes one state for both.
    SettingsLocalsInner(
      model = model,
      selfUpdateModel = selfUpdateModel,
      highlightedFormFieldState = highlightedField,
    )
  }
}
