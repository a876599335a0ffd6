/*
 * Wraps an ImageKey as an Image whose equality and hash depend only on the key, so equal keys act
 * as the same Image in maps.
 */
package com.jetbrains.toolbox.platform.ui.images

import com.jetbrains.toolbox.platform.image.ImageKey

class KeyImage(val imageKey: ImageKey) : Image {
    override fun toString(): String = "KeyImage(imageKey=$imageKey)"

    override fun hashCode(): Int = imageKey.hashCode()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is KeyImage) return false

        if (imageKey != other.imageKey) return false

        return true
    }
}
