package org.jetbrains.crystal.image.impl

import com.jetbrains.toolbox.platform.ui.images.SourceImage

/**
 * Maps a string image id to a source image; supplied through LocalImageIdResolver.
 */
interface ImageIdResolver {
    fun resolveImage(imageId: String): SourceImage
}
