/*
 * Builds a composable lambda, run in an AnimatedVisibilityScope, that draws a top-aligned column
 * with a separator and an indented link to install a tool. The caller supplies the translator and
 * a click handler. A click sends the Tools tab and AvailableToolsList as the highlight target, so
 * the caller decides how to navigate.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.gateway.images.GatewayImageKeys
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.components.layout.ViewSeparator
import com.jetbrains.toolbox.ui.components.tools.AvailableToolsList
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.animations.HighlightTarget
import org.jetbrains.crystal.geometry.unit

// Animated content of an environment item: a separator and a link that opens the tools tab.
internal fun EnvironmentItemInstallToolContent(
    i18n: I18n,
    onClick: (GatewayEnvironmentTab, HighlightTarget?) -> Unit
): @Composable AnimatedVisibilityScope.() -> Unit = {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The separator has zero horizontal padding and 0.75 units of vertical padding.
        ViewSeparator(PaddingValues(0.unit, 0.75.unit))
        // The row is indented 3 units from the start to set the link apart from the separator.
        Row(
            modifier = Modifier.padding(start = 3.unit, top = 1.unit, bottom = 1.unit),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The label is translated each time this recomposes.
            Link(
                text = i18n.tr("Install a tool"),
                leadingIcon = GatewayImageKeys.add,
                leadingIconSize = 2.unit,
                onClick = { onClick(GatewayEnvironmentTab.Tools, AvailableToolsList) },
            )
        }
    }
}
