/*
 * Serializable plugin metadata: name, description, vendor and url, with colors falling back to the
 * unknownBackgroundColors and UnknownIslandColors defaults when absent.
 */
package com.jetbrains.toolbox.gateway

import kotlinx.serialization.Serializable

@Serializable
data class Meta(
    val readableName: String,
    val description: String,
    val vendor: String,
    val url: String,
    val backgroundColors: BackgroundColors = unknownBackgroundColors,
    val islandColors: ThemeColor = UnknownIslandColors,
)
