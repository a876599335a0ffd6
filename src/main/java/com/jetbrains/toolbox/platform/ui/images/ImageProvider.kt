/*
 * Declares the contract that maps an image key and a theme flag to a source image, plus helpers
 * that wrap vectors or resource bytes as source images.
 */
package com.jetbrains.toolbox.platform.ui.images

import androidx.compose.ui.graphics.vector.ImageVector
import com.jetbrains.toolbox.platform.image.ImageData
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.resource.ResourceReader

interface ImageProvider {
    fun resolveImage(key: ImageKey, isDark: Boolean): SourceImage?
}

fun ImageVector.sourceImage(): SourceImage = SourceImage.VectorSourceImage(this)

/**
 * Reads the exact path and infers the type from its extension; gives null if the extension is
 * unknown or nothing is read.
 */
fun resourceImage(
    resourceReader: ResourceReader,
    resourcePath: String,
    allowTint: Boolean = true
): SourceImage? = resourceReader.readImageData(resourcePath, allowTint)?.sourceImage()

/**
 * Takes a name without an extension and tries the themed file before the plain one.
 */
fun resourceImage(
    resourceReader: ResourceReader,
    resourceName: String,
    isDark: Boolean,
    imageDataType: ImageData.Type = ImageData.Type.SVG,
    allowTint: Boolean = true
): SourceImage? = resourceReader.readImageData(resourceName, isDark, imageDataType, allowTint)?.sourceImage()
