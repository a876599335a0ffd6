/*
 * Resolves images by asking each ImageProvider found through ServiceLoader, in load order, and
 * returning the first non-null result. The provider list is built once when the object is
 * constructed.
 */
package org.jetbrains.crystal.image.impl

import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.ui.images.ImageProvider
import com.jetbrains.toolbox.platform.ui.images.SourceImage
import java.util.ServiceLoader
import org.tinylog.Logger

/**
 * Image provider that delegates to the image providers discovered through [ServiceLoader].
 */
internal class SpiImageProvider : ImageProvider {

    private val providers: List<ImageProvider>

    init {
        providers = try {
            val loader = ServiceLoader.load(ImageProvider::class.java, ImageProvider::class.java.classLoader)
            loader.toList()
        } catch (t: Throwable) {
            Logger.error(t)
            emptyList()
        }
    }

    override fun resolveImage(key: ImageKey, isDark: Boolean): SourceImage? {
        for (item in providers) {
            val image = item.resolveImage(key, isDark)
            if (image != null) {
                return image
            }
        }
        return null
    }

}
