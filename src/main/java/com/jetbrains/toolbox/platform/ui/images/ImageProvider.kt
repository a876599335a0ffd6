package com.jetbrains.toolbox.platform.ui.images

import com.jetbrains.toolbox.platform.image.ImageKey

interface ImageProvider {
    /**
     * Returns null when this provider cannot resolve the key.
     */
    fun resolveImage(key: ImageKey, isDark: Boolean): SourceImage?
}
