package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.platform.image.ImageId
import kotlinx.serialization.builtins.MapSerializer

/**
 * Serializes the image cache as a map from ImageId to CachedImage entries.
 */
private val cacheSerializer = MapSerializer(ImageId.serializer(), CacheValue.CachedImage.serializer())
