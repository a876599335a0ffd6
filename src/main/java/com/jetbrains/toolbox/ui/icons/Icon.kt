/*
 * Draws an icon from one of several source kinds, centred in a fixed-size container, and offers a
 * clickable button built on it. Icon first turns an IconSet into one concrete image for the
 * current light or dark theme. It then picks a renderer by the resolved type: vectors go to the
 * crystal Icon, while image data and data URLs are drawn inside a centred Box. IconButton adds
 * click handling, a hover cursor and a dimmed tint when disabled, then hands all drawing to Icon.
 */
package com.jetbrains.toolbox.ui.icons

import androidx.compose.foundation.Indication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp

import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.platform.image.ImageData
import com.jetbrains.toolbox.tools.image.resolve
import com.jetbrains.toolbox.ui.LocalThemeManager
import com.jetbrains.toolbox.ui.components.ImageFromData
import com.jetbrains.toolbox.ui.components.ImageFromDataUrl

import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.defaultIconContainerSize
import org.jetbrains.crystal.defaultIconSize
import org.jetbrains.crystal.geometry.getUnit
import org.jetbrains.crystal.largeIconContainerSize
import org.tinylog.kotlin.Logger

/**
 * The default tint is the ambient content colour with the ambient content alpha applied to it.
 */
@Composable
fun Icon(
    source: Any,
    containerModifier: Modifier = Modifier,
    imageModifier: Modifier = Modifier,
    containerSize: Dp = defaultIconContainerSize,
    iconSize: Dp = defaultIconSize,
    contentDescription: String? = null,
    tint: Color = LocalContentColor.current.copy(alpha = LocalContentAlpha.current),
) {
    val actualSource = when (source) {
        is IconSet -> {
            val themeManager = LocalThemeManager.current
            // Collecting the theme flow as state makes the icon recompose and pick the other
            // variant when the theme switches.
            val isDarkTheme by themeManager.isDarkTheme().collectAsState()
            // If getDefault returns null, the resolved source is null and falls through to the
            // else branch below.
            source.getDefault(isDarkTheme)?.resolve()
        }

        else -> source
    }
    // The fixed size comes first in the chain, so the caller's modifiers are applied after it.
    val actualImageModifier = Modifier.size(iconSize).then(imageModifier)
    val actualContainerModifier = Modifier.size(containerSize).then(containerModifier)
    when (actualSource) {
        is ImageVector -> org.jetbrains.crystal.Icon(actualSource, actualContainerModifier, actualImageModifier, imageSize = iconSize, contentDescription = contentDescription, tint = tint)
        is ImageData -> {
            Box(actualContainerModifier, contentAlignment = Alignment.Center) {
                ImageFromData(
                    actualSource, modifier = actualImageModifier,
                    contentDescription = contentDescription,
                    colorFilter = if (actualSource.allowTint) ColorFilter.tint(tint) else null
                )
            }
        }

        is DataUrl -> {
            Box(actualContainerModifier, contentAlignment = Alignment.Center) {
                ImageFromDataUrl(
                    actualSource, modifier = actualImageModifier,
                    contentDescription = contentDescription,
                    colorFilter = ColorFilter.tint(tint)
                )
            }
        }

        else -> {
            // This branch is reached for unknown types and for a null from an IconSet with no
            // matching variant; nothing is drawn.
            Logger.error("Unsuported source $actualSource")
        }
    }
}

/**
 * Large buttons default to largeIconContainerSize and a ripple corner radius of getUnit(1) instead
 * of getUnit(0.5); the image size stays defaultIconSize either way.
 */
@Composable
fun IconButton(
    source: Any,
    modifier: Modifier = Modifier,
    imageModifier: Modifier = Modifier,
    enabled: Boolean = true,
    isLarge: Boolean = false,
    size: Dp = if (isLarge) largeIconContainerSize else defaultIconContainerSize,
    imageSize: Dp = defaultIconSize,
    contentDescription: String? = null,
    indication: Indication = rememberDefaultIndication(cornerRadius = if (isLarge) getUnit(1) else getUnit(0.5)),
    tint: Color = LocalContentColor.current.copy(alpha = LocalContentAlpha.current),
    onClick: () -> Unit,
) {
    // The interaction source is remembered, so the same source, and its press and hover state,
    // survives recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    // The clickable goes on the container, so the whole container is the hit area. When disabled,
    // clicks are ignored, the cursor stays default and the tint's alpha is set to 0.5, whatever
    // alpha it had before.
    Icon(
        source, containerModifier = modifier.clickable(
            interactionSource = interactionSource,
            indication = indication,
            enabled = enabled,
            role = Role.Button,
            onClick = onClick
        ).pointerHoverIcon(if (enabled) PointerIcon.Hand else PointerIcon.Default),
        imageModifier, size, imageSize, contentDescription, if (enabled) tint else tint.copy(alpha = 0.5f)
    )
}
