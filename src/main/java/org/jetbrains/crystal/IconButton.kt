/*
 * Renders a clickable icon by delegating to Icon. The image size, image modifier and tint go to
 * the inner image, while click handling is attached to the outer container through the caller's
 * modifier. The isLarge flag chooses the default container size and the indication corner radius,
 * unless size or indication are passed explicitly. The private Modifier.iconButton extension
 * combines clickable button semantics with a hover pointer that follows enabled.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.Indication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp

import com.jetbrains.toolbox.platform.image.ImageKey

import org.jetbrains.crystal.decorations.defaultIndicationCornerRadius
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.geometry.unit

private val DefaultIconButtonIndicationCornerRadius = defaultIndicationCornerRadius
/**
 * Large buttons get a one-unit indication corner radius; all other buttons share the library's
 * default radius.
 */
private val LargeIconButtonIndicationCornerRadius = 1.unit

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun IconButton(
    key: ImageKey,
    modifier: Modifier = Modifier,
    imageModifier: Modifier = Modifier,
    enabled: Boolean = true,
    isLarge: Boolean = false,
    size: Dp = if (isLarge) largeIconContainerSize else defaultIconContainerSize,
    imageSize: Dp = defaultIconSize,
    contentDescription: String? = null,
    indication: Indication? = rememberDefaultIndication(
        if (isLarge) LargeIconButtonIndicationCornerRadius else DefaultIconButtonIndicationCornerRadius
    ),
    tint: Color = LocalContentColor.current.copy(alpha = LocalContentAlpha.current),
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    onClick: () -> Unit
) {
    // When disabled, the tint's alpha is set to a fixed 0.5 rather than scaled, so a tint with
    // alpha 0.8 draws at 0.5.
    Icon(
        key = key,
        contentDescription = contentDescription,
        size = imageSize,
        modifier = imageModifier,
        tint = if (enabled) tint else tint.copy(alpha = 0.5f),
        containerSize = size,
        containerModifier = modifier.iconButton(enabled, indication, onClick, interactionSource)
    )
}

/**
 * Builds the container's click behaviour. The same interactionSource drives both the indication
 * and click tracking.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun Modifier.iconButton(
    enabled: Boolean,
    indication: Indication?,
    onClick: () -> Unit,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() }
): Modifier {
    // When enabled is false, clickable ignores presses and the cursor stays Default. Only enabled
    // buttons show the Hand pointer on hover.
    return clickable(
        interactionSource = interactionSource,
        indication = indication,
        enabled = enabled,
        role = Role.Button,
        onClick = onClick
    ).pointerHoverIcon(if (enabled) PointerIcon.Hand else PointerIcon.Default)
}
