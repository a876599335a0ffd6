/*
 * Supplies file-type icons. For keys qualified by FileTypeImageKeys it loads the image named by
 * the key's short name from the file-types/ resources, passing isDark through to resourceImage.
 */
package com.jetbrains.toolbox.platform.fileType.images.assets

import com.jetbrains.toolbox.platform.fileType.images.FileTypeImageKeys
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.image.isQualifiedBy
import com.jetbrains.toolbox.platform.image.shortName
import com.jetbrains.toolbox.platform.resource.ResourceReader
import com.jetbrains.toolbox.platform.resource.jvm.jvmResourceReader
import com.jetbrains.toolbox.platform.ui.images.ImageProvider
import com.jetbrains.toolbox.platform.ui.images.SourceImage
import com.jetbrains.toolbox.platform.ui.images.resourceImage

class FileTypeImageProvider : ImageProvider {
    private val reader: ResourceReader = jvmResourceReader("file-types/")

    override fun resolveImage(
        key: ImageKey,
        isDark: Boolean
    ): SourceImage? {
        // Null means this provider does not handle the key, so a key made with another qualifier
        // class is never looked up here.
        if (!key.isQualifiedBy(FileTypeImageKeys::class)) {
            return null
        }

        return resourceImage(
            resourceReader = reader,
            resourceName = key.shortName(),
            isDark = isDark
        )
    }
}
