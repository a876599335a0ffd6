package com.jetbrains.toolbox.ui.icons

import com.jetbrains.toolbox.common.io.extensionWithoutDot
import com.jetbrains.toolbox.common.io.nameWithoutExtension
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.image.ImageType
import java.util.Base64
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
     * @param withMask Whether to generate a mask for the loaded icons.
     * @return A [IconSet] containing the light and dark [ImageData], each null if its resource is missing.
     */
    fun loadIcon(location: String, withMask: Boolean = true): IconSet {
        val loc = location.toPath()
        val ext = loc.extensionWithoutDot
        // Only "png" selects PNG; every other extension, including none, is read as SVG.
        val type = if (ext == "png") ImageType.PNG else ImageType.SVG

        val nakedName = loc.nameWithoutExtension
        // Throws when the location has no parent path.
        val parent = loc.parent!!

        val lightIcon = parent.resolve("$nakedName.$ext").toString()
        // Example: "/icons/app.svg" gives "/icons/app.svg" and "/icons/app_dark.svg"; the
        // extension is kept as written.
        val darkIcon = parent.resolve("${nakedName}_dark.$ext").toString()

        // A missing resource yields null instead of failing, so either icon may be absent.
        // The image manager stores the data and hands out its id; before it starts, no icon loads.
        val mediaType = if (type == ImageType.PNG) "image/png" else "image/svg+xml"
        val light = javaClass.getResource(lightIcon)?.let {
            ImageManager.INSTANCE?.convert("data:$mediaType;base64," + Base64.getEncoder().encodeToString(it.readBytes()))
        }
        val dark = javaClass.getResource(darkIcon)?.let {
            ImageManager.INSTANCE?.convert("data:$mediaType;base64," + Base64.getEncoder().encodeToString(it.readBytes()))
        }
        return IconSet(light = light, dark = dark)
    }

}
