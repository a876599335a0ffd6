/*
 * Renders the More info and Reconnect links inside the caller's row, each click forwarded to a
 * callback supplied at construction.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.i18n.gettext.I18n
import org.jetbrains.crystal.Link

internal class GatewayProviderViewEnvironmentDescriptionLinks(
  private val i18n: I18n,
  private val onShowMoreInfoRequest: () -> Unit,
  private val onRestartRequest: () -> Unit,
) {
  /**
   * As a RowScope extension it can only be invoked within a Row.
   */
  @Composable
  operator fun RowScope.invoke() {
    Link(i18n.tr("More info"), onClick = { onShowMoreInfoRequest() })
    Link(i18n.tr("Reconnect"), onClick = onRestartRequest)
  }
}
