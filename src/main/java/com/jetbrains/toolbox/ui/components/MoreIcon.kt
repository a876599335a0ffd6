/*
 * Draws the "more" icon at unit size 2 inside a unit-3 container, with optional accessibility text
 * and an optional tooltip.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import com.jetbrains.toolbox.gateway.images.GatewayImageKeys
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.getUnit

val MORE_ICON_SIZE = getUnit(3)

@Composable
fun MoreIcon(tooltip: String?, accessibleContent: String? = tooltip) {
    // The accessible text defaults to the tooltip; when both are null the icon gets a plain
    // Modifier and no semantic text.
    val semantics = accessibleContent?.let {
        Modifier.semantics { text = AnnotatedString(it) }
    } ?: Modifier
    val imageKey = GatewayImageKeys.more
    // Without a tooltip there is no TooltipArea and the icon's content description is null;
    // otherwise the tooltip text also serves as that description.
    if (tooltip == null) {
        Icon(
            imageKey,
            null,
            getUnit(2),
            semantics,
            containerSize = MORE_ICON_SIZE
        )
    } else {
        TooltipArea(tooltip) {
            Icon(
                imageKey,
                tooltip,
                getUnit(2),
                semantics,
                containerSize = MORE_ICON_SIZE
            )
        }
    }
}
