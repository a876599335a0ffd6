/*
 * Wraps an ImageId as an Image whose equality and hash come only from that id, so wrappers of
 * equal ids compare equal.
 */
package com.jetbrains.toolbox.platform.ui.images

import com.jetbrains.toolbox.platform.image.ImageId

class IdImage internal constructor(val imageId: ImageId) : Image {
    override fun toString(): String = "IdImage(imageId=$imageId)"

    override fun hashCode(): Int = imageId.hashCode()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IdImage) return false

        if (imageId != other.imageId) return false

        return true
    }
}
