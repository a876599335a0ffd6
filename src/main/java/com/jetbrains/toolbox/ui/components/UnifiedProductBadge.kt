/*
 * Draws a badge with the green content colour taken from BadgeColors, the caller's background
 * colour and modifier, and the "Unified product" label as its content.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.jetbrains.toolbox.i18n.gettext.I18n

internal class UnifiedProductBadge(private val backgroundColor: Color, private val modifier: Modifier, private val i18n: I18n) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Badge(BadgeColors.Content.green.current,
            backgroundColor = backgroundColor,
            modifier = modifier,
            content = UnifiedProductBadgeContent(i18n))
    }

}
