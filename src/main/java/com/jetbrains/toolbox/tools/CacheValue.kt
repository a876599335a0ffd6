/*
 * Represents a tool image cache entry in one of three forms: known to have no image, loaded image
 * data with an optional source path, or a Deferred load that yields a CachedImage.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.platform.image.ImageData
import com.jetbrains.toolbox.platform.image.ImageDataSerializer
import kotlinx.coroutines.Deferred
import kotlinx.serialization.Serializable
import okio.Path

sealed interface CacheValue {
    object NoImage : CacheValue

    /**
     * This is the only serializable case, and it uses custom serializers for the image and the
     * path.
     */
    @Serializable
    class CachedImage(
        @Serializable(with = ImageDataSerializer::class)
        val imageData: ImageData,
        @Serializable(with = OkioPathSerializer::class)
        val sourcePath: Path?
    ) : CacheValue

    class DeferredImage internal constructor(
        val deferred: Deferred<CachedImage>
    ) : CacheValue
}
