/*
 * Serializable set of six theme colors, one for each named background region.
 */
package com.jetbrains.toolbox.gateway

import kotlinx.serialization.Serializable

@Serializable
data class BackgroundColors(
    val left: ThemeColor,
    val topLarge: ThemeColor,
    val topSmall: ThemeColor,
    val bottom: ThemeColor,
    val rightLarge: ThemeColor,
    val rightSmall: ThemeColor,
)
