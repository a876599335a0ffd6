/*
 * Shows a localized Import button that accepts the given environment hint.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.viewmodel.gateway.EnvironmentHintViewState
import org.jetbrains.crystal.Button

internal class GatewayProviderViewImportButton(
  private val i18n: I18n,
  private val hint: EnvironmentHintViewState,
) {
  @Composable
  operator fun invoke() {
    // The button is always enabled; each click calls hint.onAccept().
    Button(i18n.tr("Import"), enabled = true, onClick = { hint.onAccept() })
  }
}
