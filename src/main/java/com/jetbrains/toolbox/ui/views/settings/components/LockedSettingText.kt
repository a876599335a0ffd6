/*
 * Shows the translated notice that changes are restricted by the organization, passing the
 * caller's modifier through to the text.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.ui.LocalI18n

@Composable
fun LockedSettingText(modifier: Modifier = Modifier) {
  val i18n = LocalI18n.current
  Text(
    modifier = modifier,
    text = i18n.tr("Changes are restricted by the organization"),
  )
}
