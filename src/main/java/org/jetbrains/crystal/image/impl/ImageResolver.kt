/*
 * Resolves image keys for one fixed theme by asking SpiImageProvider with the theme's dark flag.
 * Each result is cached per key, so later lookups for the same key reuse the first answer.
 */
package org.jetbrains.crystal.image.impl

import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.ui.images.ImageProvider
import com.jetbrains.toolbox.platform.ui.images.SourceImage
import com.jetbrains.toolbox.platform.ui.theme.Theme
import java.util.concurrent.ConcurrentHashMap

class ImageResolver(
    private val theme: Theme,
) {
    private val provider: ImageProvider = SpiImageProvider()

    private val _cache = ConcurrentHashMap<ImageKey, SourceImage>()

    fun resolveImage(key: ImageKey): SourceImage {
        return _cache.computeIfAbsent(key) { doResolveImage(it) }
    }

    private fun doResolveImage(key: ImageKey): SourceImage {
        val image = provider.resolveImage(key, theme.isDark)
        // A missing image becomes Blank, and Blank is cached as well, so the provider is not asked
        // again for that key.
        return image ?: SourceImage.Blank
    }
}
