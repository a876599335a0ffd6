/*
 * Pairs image data with caller-given keys; equality, hash and string form use only the keys,
 * compared element by element, so the data never affects equality.
 */
package com.jetbrains.toolbox.platform.ui.images

import com.jetbrains.toolbox.platform.image.ImageData

class ImageDataWithKey(private val keys: Array<out Any>, val imageData: ImageData) : Image {
    override fun toString(): String = "ImageDataWithKey(keys=${keys.contentToString()})"

    override fun equals(other: Any?): Boolean {
        return this === other ||
                other is ImageDataWithKey &&
                keys.contentEquals(other.keys)
    }

    override fun hashCode(): Int = keys.contentHashCode()
}
