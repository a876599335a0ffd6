/*
 * Shows a yellow warning icon next to translated text saying the company-provided authorization
 * token has expired and the user should contact an administrator.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.gateway.images.GatewayImageKeys
import com.jetbrains.toolbox.i18n.gettext.I18n
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
internal fun RowScope.ExpiredAuthTokenMessage(i18n: I18n) {
  // As a RowScope extension, the icon and text sit side by side in the caller's row.
  Icon(
    key = GatewayImageKeys.warning,
    tint = CrystalPalette.Statuses.yellow.current
  )
  Text(
    i18n.tr("The authorization token provided by your company has expired. Please contact your administrator to resolve the issue.")
  )
}
