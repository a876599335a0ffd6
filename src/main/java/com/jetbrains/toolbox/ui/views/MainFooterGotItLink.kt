/*
 * Adds a translated "Got it" link to the caller's row; as a RowScope extension, it can only be
 * placed inside a Row.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.i18n.gettext.I18n
import org.jetbrains.crystal.Link

@Composable
internal fun RowScope.MainFooterGotItLink(i18n: I18n) {
  Link(
    text = i18n.tr("Got it"),
    onClick = {  }
  )
}
