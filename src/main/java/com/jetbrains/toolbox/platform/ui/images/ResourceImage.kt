/*
 * Describes an image stored as a resource and loads its bytes as ImageData on request.
 * ResourceImage keeps the reader, base name, optional type and tint flag, and readImageData builds
 * the file name from these plus the theme, trying a themed variant before the plain one. A second
 * readImageData takes a full path instead and infers the type from its extension.
 */
package com.jetbrains.toolbox.platform.ui.images

import com.jetbrains.toolbox.platform.image.ImageData
import com.jetbrains.toolbox.platform.resource.ResourceReader
import java.util.function.Supplier
import org.tinylog.Logger

class ResourceImage(
    private val reader: ResourceReader,
    private val resourceName: String,
    private val imageDataType: ImageData.Type?,
    private val allowTint: Boolean
) : Image {
    /**
     * With no type, SVG is tried first and PNG only when neither SVG file exists; for "cpu" in
     * dark mode the order is cpu_dark.svg, cpu.svg, cpu_dark.png, cpu.png.
     */
    fun readImageData(isDark: Boolean): ImageData? =
            if (imageDataType == null)
                reader.readImageData(resourceName, isDark, ImageData.Type.SVG, allowTint)
                        ?: reader.readImageData(resourceName, isDark, ImageData.Type.PNG, allowTint)
            else reader.readImageData(resourceName, isDark, imageDataType, allowTint)

    override fun toString(): String = "ResourceImage(reader=$reader, resourceName=$resourceName, imageDataType=$imageDataType, allowTint=$allowTint)"

    /**
     * Combines the same four fields that equals compares, counting a null type as 0, so equal
     * instances get equal hashes.
     */
    override fun hashCode(): Int {
        var result = reader.hashCode()
        result = 31 * result + resourceName.hashCode()
        result = 31 * result + (imageDataType?.hashCode() ?: 0)
        result = 31 * result + allowTint.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ResourceImage) return false

        if (reader != other.reader) return false
        if (resourceName != other.resourceName) return false
        if (imageDataType != other.imageDataType) return false
        if (allowTint != other.allowTint) return false

        return true
    }
}

fun ResourceReader.readImageData(
    resourceName: String,
    isDark: Boolean,
    type: ImageData.Type,
    allowTint: Boolean
): ImageData? {
    // For "cpu" with the light theme and SVG, this reads cpu_light.svg and falls back to cpu.svg.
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
 * Unlike the other overload, this adds no theme suffix; any other extension is logged as an error
 * and gives null.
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
