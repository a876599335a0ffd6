package com.jetbrains.toolbox.platform.ui.images

import com.jetbrains.toolbox.platform.image.ImageData
import com.jetbrains.toolbox.platform.resource.ResourceReader
import java.util.function.Supplier
import org.tinylog.Logger

fun ResourceReader.readImageData(
    resourceName: String,
    isDark: Boolean,
    type: ImageData.Type,
    allowTint: Boolean
): ImageData? {
    // The theme file wins, e.g. icon with dark and SVG reads icon_dark.svg, and falls back to
    // icon.svg.
    val bytes = readBytes("$resourceName${themeSuffix(isDark)}${type.fileExtension}")
            ?: readBytes("$resourceName${type.fileExtension}")

    return bytes?.let { bs ->
        ImageData(bs, type, allowTint)
    }
}

private fun themeSuffix(isDark: Boolean): String = if (isDark) "_dark" else "_light"

private val ImageData.Type.fileExtension: String
        get() = when (this) {
    ImageData.Type.SVG -> ".svg"
    ImageData.Type.PNG -> ".png"
}

/**
 * Unlike ResourceReader.image, an unknown suffix is logged and gives null instead of throwing.
 */
fun ResourceReader.readImageData(resourcePath: String, allowTint: Boolean): ImageData? {
    val type = when {
        resourcePath.endsWith(".svg") -> ImageData.Type.SVG
        resourcePath.endsWith(".png") -> ImageData.Type.PNG
        else -> {
            Logger.error(Supplier { "Unknown image type: $resourcePath" })
            return null
        }
    }

    return readBytes(resourcePath)?.let { bs -> ImageData(bs, type, allowTint) }
}
