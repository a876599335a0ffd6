/*
 * Turns keys, ids, data, vectors and resource paths into Image values. These helpers only build
 * wrapper objects and read no bytes; a ResourceImage reads its bytes later, when its readImageData
 * is called.
 */
package com.jetbrains.toolbox.platform.ui.images

import androidx.compose.ui.graphics.vector.ImageVector
import com.jetbrains.toolbox.platform.image.ImageData
import com.jetbrains.toolbox.platform.image.ImageId
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.resource.ResourceReader

val ImageKey.image: Image
        get() = KeyImage(this)

val ImageId.image: Image
        get() = IdImage(this)

/**
 * Joins key and keys into one array, so at least one key is always present; image("a", 1) stores
 * [a, 1].
 */
fun ImageData.image(key: Any, vararg keys: Any): Image = ImageDataWithKey(arrayOf(key, *keys), this)

/**
 * The extension picks the type and is then stripped, so "cpu.svg" becomes the name "cpu" with type
 * SVG; any other extension throws.
 */
fun ResourceReader.image(resourcePath: String, allowTint: Boolean = true): Image =
    when {
        resourcePath.endsWith(".svg") ->
            image(resourcePath.removeSuffix(".svg"), ImageData.Type.SVG, allowTint)

        resourcePath.endsWith(".png") ->
            image(resourcePath.removeSuffix(".png"), ImageData.Type.PNG, allowTint)

        else -> throw IllegalArgumentException("Unknown resource type by $resourcePath")
    }

fun ResourceReader.image(resourceName: String, imageDataType: ImageData.Type, allowTint: Boolean): Image =
    ResourceImage(this, resourceName, imageDataType, allowTint)

fun ImageVector.image(): Image = VectorImage(this)

fun ImageData.sourceImage(): SourceImage = SourceImage.DataSourceImage(this)
