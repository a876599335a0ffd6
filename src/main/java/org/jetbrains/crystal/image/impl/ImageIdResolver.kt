package org.jetbrains.crystal.image.impl

import com.jetbrains.toolbox.platform.image.ImageId
import com.jetbrains.toolbox.platform.ui.images.SourceImage

/**
 * Maps an image id to a source image; supplied through LocalImageIdResolver.
 */
interface ImageIdResolver {
    fun resolveImage(imageId: ImageId): SourceImage
}
