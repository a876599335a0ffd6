package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.Dp

import com.jetbrains.toolbox.platform.image.ImageData
import com.jetbrains.toolbox.platform.image.ImageId
import com.jetbrains.toolbox.platform.ui.images.image

import org.jetbrains.crystal.Image
import org.jetbrains.crystal.geometry.unit

/**
 * Shared default for both overloads, so ImageId and ImageData icons render at one size.
 */
private val DefaultToolIconSize = 6.unit

/**
 * Tool icon variant that is typically used for items that represent a service.
 *
 * @param icon The icon identifier.
 * @param modifier Styling options.
 * @param size The size of the icon.
 * @param enabled Whether the icon looks as active (i.e. not blackened out)
 */
@Composable
fun ToolIcon(
    icon: ImageId?,
    modifier: Modifier = Modifier,
    size: Dp = DefaultToolIconSize,
    enabled: Boolean = true,
) {
    // A null icon passes a null image, and the content description is always null.
    Image(
        icon?.image,
        null,
        modifier = Modifier.size(size).then(modifier),
        colorFilter = if (enabled) null else ColorFilter.blackAndWhite()
    )
}

/**
 * Tool icon variant that is typically used for items that represent a service.
 *
 * @param icon The icon image data.
 * @param modifier Styling options.
 * @param size The size of the icon.
 * @param enabled Whether the icon looks as active (i.e. not blackened out)
 */
@Composable
fun ToolIcon(
    icon: ImageData?,
    modifier: Modifier = Modifier,
    size: Dp = DefaultToolIconSize,
    enabled: Boolean = true,
) {
    // Mirrors the ImageId overload: same sizing order and the same blackAndWhite filter when
    // disabled.
    ImageFromData(
        icon,
        Modifier.size(size).then(modifier),
        null,
        colorFilter = if (enabled) null else ColorFilter.blackAndWhite()
    )
}
