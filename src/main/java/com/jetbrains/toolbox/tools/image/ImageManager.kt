package com.jetbrains.toolbox.tools.image

import com.jetbrains.toolbox.platform.image.ImageData
import com.jetbrains.toolbox.platform.image.ImageId
import kotlinx.serialization.KSerializer
import okio.Path

interface ImageManager {

    companion object {
        /**
         * Process-wide instance, null until assigned; ImageId.resolve returns null while it is
         * unset.
         */
        var INSTANCE: ImageManager? = null
    }

    /**
     * Resolve imageId.
     * @return image data
     */
    fun resolve(imageId: ImageId): ImageData?

    /**
     * Store image in a cache.
     * @param imageId the image identifier
     * @return true if the image was cached successfully, false otherwise
     */
    suspend fun cacheImage(imageId: ImageId, provider: suspend () -> ImageData?): Boolean

    /**
     * Resolve image path by id.
     * @param imageId the image identifier
     * @return path to the image
     */
    fun getPathOrNull(imageId: ImageId): Path?

    /**
     * Convert image path into imageId.
     * @param imagePath the path to image file
     * @param pin should the image be pinned
     * @return image id or null if the image was not obtained
     */
    suspend fun convert(imagePath: Path, pin: Boolean = true): ImageId?

    /**
     * How images are written where they are stored, such as in the image cache's index.
     */
    val serializer: KSerializer<ImageData>

    /**
     * Convert encoded image into image id.
     * @return image to resolve
     */
    fun convert(encodedImage: String): ImageId
}
