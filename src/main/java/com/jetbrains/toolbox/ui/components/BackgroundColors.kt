/*
 * Holds the theme colors for a background's six regions, plus two default sets converted from the
 * gateway's unknown-background plugin colors.
 */
package com.jetbrains.toolbox.ui.components

import com.jetbrains.toolbox.gateway.newUnknownBackgroundColors
import com.jetbrains.toolbox.gateway.unknownBackgroundColors
import org.jetbrains.crystal.theme.ThemeColor

/**
 *  Defines colors used to draw a background.
 */
data class BackgroundColors(
    val left: ThemeColor,
    val topLarge: ThemeColor,
    val topSmall: ThemeColor,
    val bottom: ThemeColor,
    val rightLarge: ThemeColor,
    val rightSmall: ThemeColor
) {
    /**
     * Both default sets are computed once, when the companion object is first loaded.
     */
    companion object {
        val oldDefaults = unknownBackgroundColors.fromPluginColors()
        val newDefaults = newUnknownBackgroundColors.fromPluginColors()
    }
}
