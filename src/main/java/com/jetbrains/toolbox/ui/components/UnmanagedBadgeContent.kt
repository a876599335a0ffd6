/*
 * Shows a badge label reading "Unmanaged", translated through the given I18n each time it is
 * composed.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.i18n.gettext.I18n

internal class UnmanagedBadgeContent(private val i18n: I18n) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        BadgeText(i18n.tr("Unmanaged"))
    }
}
