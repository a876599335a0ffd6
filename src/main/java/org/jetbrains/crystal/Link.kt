/*
 * Draws a link as a row: an optional leading icon, the text and an optional external-link icon,
 * all in one color taken from the link style. One interaction source feeds both hoverable and
 * clickable, and its hover state picks the brighter color. A click runs onClick first and then
 * opens url through the platform's URI handler.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.hoverable
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp

import com.jetbrains.toolbox.crystal.images.CrystalImageKeys
import com.jetbrains.toolbox.platform.image.ImageKey

import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.LocalLinkStyle

/**
 * A text link in the link style, brighter while hovered. A click calls [onClick] and, when a [url]
 * is given, opens it in the browser; with neither, the click is left to the parent. An [external] link ends with the external-link icon. A
 * disabled link is drawn at half alpha and takes no clicks.
 */
@Composable
fun Link(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    url: String? = null,
    external: Boolean = false,
    leadingIcon: ImageKey? = null,
    leadingIconSize: Dp = defaultIconSize,
    style: TextStyle = LocalTextStyle.current,
    onClick: (() -> Unit)? = null,
) {
    val uriHandler = LocalUriHandler.current
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val linkStyle = LocalLinkStyle.current
    // The hover color applies only while enabled; a disabled link halves the alpha of the normal
    // color, for example 1.0 to 0.5.
    val color = (if (hovered && enabled) linkStyle.hoverColor else linkStyle.color).current
        .let { if (enabled) it else it.copy(alpha = it.alpha * 0.5f) }
    // The clickable modifier is added only when there is something to run, so a bare link leaves
    // clicks to its parent. Its indication is null, so the color change is the only feedback.
    Row(
        modifier
            .hoverable(interactionSource, enabled)
            .then(if (onClick == null && url == null) Modifier else Modifier.clickable(interactionSource, indication = null, enabled = enabled, role = Role.Button) {
                onClick?.invoke()
                if (url != null) uriHandler.openUri(url)
            })
            .pointerHoverIcon(if (enabled) PointerIcon.Hand else PointerIcon.Default),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (leadingIcon != null) {
            // The leading icon takes the same tint as the text and sits half a unit before it.
            Icon(leadingIcon, null, size = leadingIconSize, tint = color)
            Spacer(Modifier.width(0.5.unit))
        }
        // The link style's decoration replaces any decoration in the given style.
        Text(text, color = color, style = style.copy(textDecoration = linkStyle.textDecoration))
        if (external) {
            Spacer(Modifier.width(0.25.unit))
            // This icon has a fixed size and does not follow leadingIconSize.
            Icon(CrystalImageKeys.externalLink, null, size = 1.5.unit, tint = color)
        }
    }
}
