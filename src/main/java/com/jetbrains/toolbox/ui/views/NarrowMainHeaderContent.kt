/*
 * Lays out the compact header's controls in order: an optional provider selector, the what's-new
 * icon, the main menu and an action that opens the main window.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import org.jetbrains.crystal.geometry.unit

@Composable
internal fun NarrowMainHeaderContent(
  gateway: Boolean,
  providerSelectorViewModel: ProviderSelectorViewModel,
  selfUpdateViewModel: SelfUpdateViewModel,
  i18n: I18n
) {
  // The provider selector and its trailing spacer appear only when gateway is true; otherwise the
  // remaining controls start directly.
  if (gateway) {
    ProvidersSelector(providerSelectorViewModel)
    Spacer(Modifier.width(0.75.unit))
  }
  // The what's-new icon and the main menu share the same self-update view model.
  WhatsNewIcon(selfUpdateViewModel)
  MainMenu(selfUpdateViewModel)
  // An icon button with its text as the tooltip; its usage is reported under the WIDGET window.
  OpenInMainWindowAction(
    tooltipText = i18n.tr("Open main window"),
    statisticsSourceWindow = FusEnums.ReportedWindow.WIDGET
  )
}
