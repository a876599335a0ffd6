/*
 * Resolves the images of CrystalImageKeys from resources under crystal/ and returns null for every
 * other key.
 */
package com.jetbrains.toolbox.crystal.images.assets

import com.jetbrains.toolbox.crystal.images.CrystalImageKeys
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.image.isQualifiedBy
import com.jetbrains.toolbox.platform.image.shortName
import com.jetbrains.toolbox.platform.resource.ResourceReader
import com.jetbrains.toolbox.platform.resource.jvm.jvmResourceReader
import com.jetbrains.toolbox.platform.ui.images.ImageProvider
import com.jetbrains.toolbox.platform.ui.images.SourceImage
import com.jetbrains.toolbox.platform.ui.images.resourceImage

/**
 * The images of [CrystalImageKeys], read from under "crystal/" by the key's short name.
 */
class CrystalImageProvider : ImageProvider {
    /**
     * Resource names are looked up relative to this prefix.
     */
    private val reader: ResourceReader = jvmResourceReader("crystal/")

    /**
     * Only keys qualified by CrystalImageKeys resolve, by their short name; isDark goes on to
     * resourceImage unchanged.
     */
    override fun resolveImage(key: ImageKey, isDark: Boolean): SourceImage? =
        if (key.isQualifiedBy(CrystalImageKeys::class)) resourceImage(reader, resourceName = key.shortName(), isDark = isDark) else null
}
