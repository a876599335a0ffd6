package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.platform.image.ImageId
import com.jetbrains.toolbox.tools.image.PersistentImageIdSerializer
import kotlinx.serialization.Serializable

@Serializable
data class IconSet(
    @Serializable(PersistentImageIdSerializer::class) val light: ImageId?,
    @Serializable(PersistentImageIdSerializer::class) val dark: ImageId?
) {
    // Prefers the icon for the requested theme, falling back to the other one
    fun getDefault(isDark: Boolean): ImageId? = if (isDark) dark ?: light else light ?: dark

    companion object {
        /**
         * Neither theme has an icon, so getDefault returns null whichever theme is requested.
         */
        val EMPTY = IconSet(null, null)
    }
}
