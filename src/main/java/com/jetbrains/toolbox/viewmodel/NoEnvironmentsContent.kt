/*
 * Describes what to show when there are no environments: a localized description and an optional
 * icon with its display size, where IconSize.Default gives 64 by 64.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.platform.image.ImageData

data class NoEnvironmentsContent(
    val icon: Icon?,
    val description: LocalizableString,
) {
    data class Icon(
        val icon: ImageData,
        val size: IconSize,
    )

    data class IconSize(
        val width: Int,
        val height: Int,
    ) {
        companion object {
            val Default: IconSize = IconSize(64, 64)
        }
    }
}
