package com.jetbrains.toolbox.ui.icons

import com.jetbrains.toolbox.common.io.extensionWithoutDot
import com.jetbrains.toolbox.common.io.nameWithoutExtension
import com.jetbrains.toolbox.platform.image.ImageData
import com.jetbrains.toolbox.platform.image.ImageId
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.image.ImageType
import kotlinx.coroutines.runBlocking
import okio.ByteString.Companion.toByteString
import okio.Path.Companion.toPath

/**
 * A utility class for loading icons based on their location.
 */
object IconLoader {

    /**
     * Loads an [IconSet] from the specified [location].
     *
     * This method loads two versions of the icon:
     * 1. A standard icon from the given [location] (e.g., "icon.svg").
     * 2. A "dark" version of the icon, assumed to be at the same base path but with the postfix "_dark"
     *    before the file extension (e.g., "icon_dark.svg").
     *
     * Both icons are loaded from the resources with the same [ImageType].
     *
     * @param location The path to the icon resource.
     * @param withMask Whether the loaded icons may be tinted.
     * @return A [IconSet] with the ids of the light and dark images, each null if its resource is missing.
     */
    fun loadIcon(location: String, withMask: Boolean = true): IconSet {
        val loc = location.toPath()
        val ext = loc.extensionWithoutDot
        // Only "png" selects PNG; every other extension, including none, is read as SVG.
        val type = if (ext == "png") ImageType.PNG else ImageType.SVG

        val nakedName = loc.nameWithoutExtension
        // Throws when the location has no parent path.
        val parent = loc.parent!!

        val suffix = if (ext == null) "" else ".$ext"
        val lightIcon = parent.resolve("$nakedName$suffix").toString()
        // Example: "/icons/app.svg" gives "/icons/app.svg" and "/icons/app_dark.svg"; the
        // extension is kept as written.
        val darkIcon = parent.resolve("${nakedName}_dark$suffix").toString()

        // A missing resource yields null instead of failing, so either icon may be absent.
        val light = store(lightIcon, type, withMask)
        val dark = store(darkIcon, type, withMask)
        return IconSet(light = light, dark = dark)
    }

    /**
     * Hands the resource at [path] to the image manager, so that icons show
     * it; null when the resource is missing or the image manager has not started yet.
     */
    private fun store(path: String, type: ImageType, withMask: Boolean): ImageId? {
        val bytes = javaClass.getResource(path)?.readBytes() ?: return null
        val manager = ImageManager.INSTANCE ?: return null
        // Named by its content, as the image manager names the images it converts.
        val id = ImageId(bytes.toByteString().sha256().hex())
        val dataType = if (type == ImageType.PNG) ImageData.Type.PNG else ImageData.Type.SVG
        runBlocking { manager.cacheImage(id) { ImageData(bytes, dataType, withMask) } }
        return id
    }
}
