/*
 * Converts an SVG icon to SVG image data, allowing tint only for masked icons.
 */
package com.jetbrains.toolbox.ui.image

import com.jetbrains.toolbox.api.core.ui.icons.SvgIcon
import com.jetbrains.toolbox.platform.image.ImageData

fun SvgIcon.toImageData(): ImageData = ImageData(
    bytes = bytes,
    type = ImageData.Type.SVG,
    allowTint = type == SvgIcon.IconType.Masked
)
